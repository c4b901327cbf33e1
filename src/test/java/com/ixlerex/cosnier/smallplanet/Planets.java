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

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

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
