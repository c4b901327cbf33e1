/*
 * Runs OpenGLActivity under Robolectric with native graphics, on a 1024 by 512 panorama from
 * Planets.panorama opened through the main screen. The tests cover drawing and the hidden loading
 * indicator, a missing file ending the activity, touch, wheel and key control, redrawing after a
 * pause, saving and sharing a JPEG, the CPU option on a low-precision GPU, and bookmarks. The
 * camera is read through getPlanetParameters, a space-separated string whose fourth field is the
 * zoom. GLES20StandIn.highPrecision is reset after each test, so the low-precision case does not
 * carry into the others.
 */
package com.ixlerex.cosnier.smallplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.GLES20StandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OpenGLActivityTest {
  @After
  public void restoreGpu() {
    GLES20StandIn.highPrecision = true;
  }

  /**
   * Opens a fresh panorama as a file URI from a new main screen, for tests that only need a drawn
   * planet.
   */
  private static ActivityController<OpenGLActivity> openPicture() throws Exception {
    return Planets.pickPicture(Planets.main(), Uri.fromFile(Planets.panorama(1024, 512)));
  }

  @Test
  public void pictureOpensAndDrawsItsPlanet() throws Exception {
    File picture = Planets.panorama(1024, 512);
    OpenGLActivity activity = Planets.pickPicture(Planets.main(), Uri.fromFile(picture)).get();

    // A file URI goes through picturePath as its path, so imagePath is the file's absolute path.
    assertEquals(picture.getAbsolutePath(),
        ((MapParams) activity.getIntent().getSerializableExtra("message")).imagePath);
    assertTrue(activity.sceneState.usingImage);
    assertTrue(activity.glView.getWidth() > 0);
    assertEquals(activity.glView.getWidth(), activity.sceneState.viewWidth);
    assertEquals(activity.glView.getHeight(), activity.sceneState.viewHeight);
    // A hidden indicator and no toast together mean loading finished without an error.
    assertEquals(View.GONE, activity.progressBar.getVisibility());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void pathThatIsNoFileEndsTheActivity() {
    OpenGLActivity activity =
        Planets.pickPicture(Planets.main(), Uri.parse("file:///no/such/picture.jpg")).get();

    // A file URI whose path does not exist must make the activity finish instead of showing a
    // planet.
    assertTrue(activity.isFinishing());
  }

  /**
   * Builds a touch event with one finger for each (x, y) pair in xy, with pointer ids 0, 1, 2 in
   * order; touch(ACTION_MOVE, 0, 0, 10, 10) is a two-finger move.
   */
  private static MotionEvent touch(int action, float... xy) {
    int count = xy.length / 2;
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
    for (int i = 0; i < count; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = xy[2 * i];
      coords[i].y = xy[2 * i + 1];
    }
    // Precision is 1 on both axes and the source is the touchscreen, so the view takes these
    // events as finger input.
    return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
        InputDevice.SOURCE_TOUCHSCREEN, 0);
  }

  private static String zoomOf(OpenGLActivity activity) {
    // Field 3 is the zoom, for example "0.5" in "90.0 90.0 0.0 0.5 1.0".
    return activity.sceneState.getPlanetParameters().split(" ")[3];
  }

  @Test
  public void gesturesWheelAndKeysMoveThePlanet() throws Exception {
    OpenGLActivity activity = openPicture().get();
    TouchGLSurfaceView view = activity.glView;
    float width = activity.sceneState.viewWidth;
    float height = activity.sceneState.viewHeight;

    // One finger: a quarter of the width turns by 90 degrees, a quarter of the height tilts by 90
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, width / 2, height / 2));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, width / 4, height * 3 / 4));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, width / 4, height * 3 / 4));
    // Zoom stays at its starting 1.0, because a one-finger drag leaves it alone.
    assertEquals("90.0 90.0 0.0 1.0 1.0", activity.sceneState.getPlanetParameters());

    // Two fingers spread by 100 px zoom in by 0.5. A finger lifted and placed again starts anew.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 200));
    // The finger distance goes from 100 to 200 px, taking the zoom from 1.0 to 0.5.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200));
    // The second finger comes back 650 px away; the lift reset the pinch, so this is a new
    // starting distance and changes nothing.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 200, 700, 200));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 200));
    assertEquals("0.5", zoomOf(activity));

    // Three fingers move the planet: half the width is a shift of one
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, width / 2, height / 2));
    // The first finger moves from the centre to the left edge at the same height, half the width,
    // which shows as an x offset of 1.0 and no y offset.
    view.dispatchTouchEvent(
        touch(MotionEvent.ACTION_MOVE, 0, height / 2, 10, 10, 20, 20));
    // mOffset is private to the renderer and read by reflection; it is not in getPlanetParameters,
    // whose angles and zoom stay as they were.
    float[] offset = ReflectionHelpers.getField(activity.sceneState, "mOffset");
    assertEquals(1.0f, offset[0], 1e-6f);
    assertEquals(0.0f, offset[1], 1e-6f);
    assertEquals("90.0 90.0 0.0 0.5 1.0", activity.sceneState.getPlanetParameters());

    // The wheel and the keys zoom by 0.125
    MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
    MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
    // A vertical scroll of -1 raises the zoom value by 0.125, from 0.5 to 0.625.
    coords[0].setAxisValue(MotionEvent.AXIS_VSCROLL, -1.0f);
    view.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1,
        properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
    assertEquals("0.625", zoomOf(activity));
    // KEYCODE_PLUS lowers the value by 0.125 and KEYCODE_MINUS raises it back; only key-up events
    // are sent.
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_PLUS));
    assertEquals("0.5", zoomOf(activity));
    view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MINUS));
    assertEquals("0.625", zoomOf(activity));

    // A pinch zooms in no further than 0.1
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 200, 200));
    // Spreading from 100 to 2000 px would go past 0.1 whether the pinch scales the zoom by
    // distance ratio or by difference, so the result shows the floor.
    view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, -1000, 200, 1000, 200));
    assertEquals("0.1", zoomOf(activity));
  }

  @Test
  public void resumeRebuildsAndDrawsThePictureAgain() throws Exception {
    ActivityController<OpenGLActivity> controller = openPicture();
    OpenGLActivity activity = controller.get();
    PlanetRenderer renderer = activity.sceneState;

    controller.pause();
    // The indicator is made visible between pause and resume, so finding it gone afterwards shows
    // the picture was drawn again and is not left over from the first load.
    activity.progressBar.setVisibility(View.VISIBLE);
    controller.resume();
    Planets.idle();

    assertSame(renderer, activity.sceneState);
    assertTrue(renderer.initialized);
    assertEquals(View.GONE, activity.progressBar.getVisibility());
    assertNull(ShadowToast.getLatestToast());
  }

  /**
   * Lists the files in Pictures/SmallPlanet on external storage; listFiles gives null when the
   * folder is missing, which turns into an empty array.
   */
  private static File[] savedPlanets() {
    File[] files = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "SmallPlanet").listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void saveWritesTheJpegIntoTheGallery() throws Exception {
    // Storage has to read as mounted for the save to write anything.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    OpenGLActivity activity = openPicture().get();

    shadowOf(activity).clickMenuItem(R.id.menu_save);

    File[] files = savedPlanets();
    assertEquals(1, files.length);
    // Names carry a four-digit year, then month, day, hour, minute and second, two digits each.
    assertTrue(files[0].getName().matches("SmallPlanet-\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.jpg"));
    Bitmap saved = BitmapFactory.decodeFile(files[0].getPath());
    // The view is taller than wide: 1024 high, as wide as the view's shape gives
    float aspect = (float) activity.glView.getHeight() / activity.glView.getWidth();
    // For example, a view 480 wide and 800 high gives an aspect of about 1.667, so the width is
    // floor(1024 / 1.667) = 614.
    assertEquals((int) Math.floor(1024 / aspect), saved.getWidth());
    assertEquals(1024, saved.getHeight());
    // The first media store insert records the file's path in the DATA column, so the gallery can
    // find the picture.
    assertEquals(files[0].getPath(), shadowOf(activity.getContentResolver()).getInsertStatements()
        .get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
    assertEquals(activity.getString(R.string.screenshot_saved), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void saveFailsWhenStorageIsNotMounted() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    OpenGLActivity activity = openPicture().get();

    shadowOf(activity).clickMenuItem(R.id.menu_save);

    assertEquals(0, savedPlanets().length);
    assertEquals(activity.getString(R.string.screenshot_failed), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void shareSendsATempJpegThroughAChooser() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    OpenGLActivity activity = openPicture().get();

    shadowOf(activity).clickMenuItem(R.id.menu_share);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    // The receiving app reads the temp file in the external cache through the content URI
    Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", stream.getScheme());
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertTrue(new File(activity.getExternalCacheDir(), stream.getLastPathSegment()).length() > 0);
    Bitmap shared = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(stream));
    // The shared picture is 1024 high, like a saved one.
    assertEquals(1024, shared.getHeight());
    // Sharing writes only to the external cache, so the Pictures folder stays empty.
    assertEquals(0, savedPlanets().length);
  }

  @Test
  public void lowPrecisionGpuOffersTheCpuWithProgress() throws Exception {
    // Set before the activity opens, so the renderer takes low precision from the start, as the
    // next assert checks.
    GLES20StandIn.highPrecision = false;
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    OpenGLActivity activity = openPicture().get();
    assertTrue(activity.sceneState.lowPrecision);

    shadowOf(activity).clickMenuItem(R.id.menu_save);
    // Because sceneState.lowPrecision is set, Save first asks whether to render on the CPU, and
    // Yes accepts.
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Planets.idle();

    ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
    assertEquals(100, progress.getMax());
    // Progress ends at 99 of 100, not at 100, and by then the dialog is no longer showing.
    assertEquals(99, progress.getProgress());
    assertFalse(progress.isShowing());
    assertEquals(1, savedPlanets().length);
  }

  @Test
  public void bookmarkKeepsTheNamedViewWithItsIcon() throws Exception {
    ActivityController<OpenGLActivity> controller = openPicture();
    OpenGLActivity activity = controller.get();
    // From the starting zoom of 1.0, adjustZoom(1.0f) gives 0.875, the fourth field of the stored
    // view below, while the angles stay at 0.
    activity.sceneState.adjustZoom(1.0f);

    shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText name = (EditText) shadowOf(dialog).getView();
    // The keyboard is checked after an idle that follows askBookmarkName giving the field focus.
    Planets.idle();
    InputMethodManager keyboard =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    assertTrue(shadowOf(keyboard).isSoftInputVisible());
    name.setText("Tower");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Planets.idle();

    assertEquals(1, SmallPlanetActivity.bookmarks.size());
    Bookmark bookmark = SmallPlanetActivity.bookmarks.get(0);
    assertEquals("Tower", bookmark.name);
    assertEquals(32, bookmark.icon.getWidth());
    assertEquals(32, bookmark.icon.getHeight());
    // The bookmark holds the very MapParams the main screen kept from openMap, which also equals
    // the one in the activity's intent.
    assertSame(SmallPlanetActivity.instance.backupMapState(), bookmark.mapLocation);
    assertEquals(activity.getIntent().getSerializableExtra("message"), bookmark.mapLocation);
    assertEquals("0.0 0.0 0.0 0.875 1.0", bookmark.planetParameters);
  }
}
