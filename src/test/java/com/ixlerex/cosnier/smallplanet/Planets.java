package com.ixlerex.cosnier.smallplanet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;

import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StreetViewStandIn;

/** Test helper: opens screens as the app does, and makes pictures. */
final class Planets {
  private Planets() {}

  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Starts the launcher screen. */
  static SmallPlanetActivity main() {
    SmallPlanetActivity.bookmarks.clear();
    SmallPlanetActivity main = Robolectric.buildActivity(SmallPlanetActivity.class).setup().get();
    idle();
    return main;
  }

  /** Starts the activity that the given one asked for last, as Android would. */
  static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(type.getName(), intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
    idle();
    return controller;
  }

  /** A JPEG panorama: sky above, ground below, a red band at the left edge. */
  static File panorama(int width, int height) throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(Color.rgb(120, 170, 230));
    Paint paint = new Paint();
    paint.setColor(Color.rgb(60, 140, 60));
    canvas.drawRect(0, height / 2f, width, height, paint);
    paint.setColor(Color.RED);
    canvas.drawRect(0, 0, width / 16f, height, paint);
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "panorama.jpg");
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    return file;
  }

  /** Serves a 2048x1024 panorama at PLACE through the Street View stand-in, tasks run at once. */
  static StreetViewStandIn streetView() throws Exception {
    BufferedImage picture = new BufferedImage(2048, 1024, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 2048; x++) {
      for (int y = 0; y < 1024; y++) {
        picture.setRGB(x, y, (x / 8) << 16 | (y / 4) << 8 | 128);
      }
    }
    StreetViewStandIn standIn = new StreetViewStandIn(picture, 48.8584, 2.2945);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", String.valueOf(standIn.start(0)));
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    return standIn;
  }

  static final String PLACE = "48.8585, 2.2946";

  /** Looks PLACE up on the main screen and opens its planet. */
  static ActivityController<OpenGLActivity> lookUp(SmallPlanetActivity main, String place) {
    ((EditText) main.findViewById(R.id.place)).setText(place);
    main.findViewById(R.id.street_view).performClick();
    idle();
    return next(main, OpenGLActivity.class);
  }

  /** Picks the picture at uri on the main screen and opens its planet. */
  static ActivityController<OpenGLActivity> pickPicture(SmallPlanetActivity main, Uri uri) {
    main.findViewById(R.id.picture).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("image/*", pick.intent.getType());
    shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
    return next(main, OpenGLActivity.class);
  }
}
