package com.ixlerex.cosnier.smallplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.StreetViewStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallPlanetActivityTest {
  private StreetViewStandIn streetView;

  @Before
  public void startStreetView() throws Exception {
    streetView = Planets.streetView();
  }

  @After
  public void stopStreetView() {
    streetView.stop();
  }

  @Test
  public void startShowsTheMainScreenAndItsMenu() {
    SmallPlanetActivity main = Planets.main();

    assertTrue(main.findViewById(R.id.place) instanceof EditText);
    assertEquals("Street View", ((Button) main.findViewById(R.id.street_view)).getText().toString());
    assertEquals("Picture", ((Button) main.findViewById(R.id.picture)).getText().toString());
    // Each menu item must start the activity it names, and Planets.next fails on any other class.
    shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
    Planets.next(main, BookmarksActivity.class);
    shadowOf(main).clickMenuItem(R.id.menu_info);
    Planets.next(main, InfoActivity.class);
  }

  @Test
  public void streetViewPlaceOpensItsPlanetFromTiles() {
    OpenGLActivity activity = Planets.lookUp(Planets.main(), Planets.PLACE).get();

    MapParams params = (MapParams) activity.getIntent().getSerializableExtra("message");
    assertEquals(StreetViewStandIn.PANO_ID, params.panoId);
    assertEquals(2048, params.width);
    assertEquals(1024, params.height);
    assertEquals(512, params.tileWidth);
    assertEquals(512, params.tileHeight);
    // The location stays as typed; the panorama's own coordinates do not replace it.
    assertEquals(Planets.PLACE, activity.location);
    // Level 0 is one tile; level 2 (the zoom level without high memory) is 4 x 2 tiles
    assertEquals(2, params.zoomLevel);
    // That makes 1 + 8 = 9 textures, all 512 square.
    assertEquals(9, activity.sceneState.tileTextures.size());
    for (Texture tile : activity.sceneState.tileTextures) {
      assertEquals(512, tile.width);
      assertEquals(512, tile.height);
    }
    // The last texture is the bottom-right level-2 tile: column 3 of 0 to 3, row 1 of 0 to 1.
    assertTrue(activity.sceneState.tileTextures.get(8).url.contains("zoom=2&x=3&y=1&"));
    assertEquals(View.GONE, activity.progressBar.getVisibility());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void streetViewPlanetComesBackAfterResumeWithItsView() {
    ActivityController<OpenGLActivity> controller = Planets.lookUp(Planets.main(), Planets.PLACE);
    PlanetRenderer renderer = controller.get().sceneState;
    renderer.startDrag(0, 0);
    // An eighth of the width turns the first field to 45. The upward eighth of the height would
    // push the second field below 0, where it is held.
    renderer.onDrag(-renderer.viewWidth / 8f, -renderer.viewHeight / 8f, false);
    renderer.adjustZoom(-1.0f);
    String view = renderer.getPlanetParameters();
    assertEquals("45.0 0.0 0.0 1.125 1.0", view);

    controller.pause().resume();
    Planets.idle();

    assertEquals(view, renderer.getPlanetParameters());
    assertEquals(9, renderer.tileTextures.size());
    assertEquals(View.GONE, controller.get().progressBar.getVisibility());
  }

  @Test
  public void planetParametersOfFiveAndSevenFields() {
    SmallPlanetActivity main = Planets.main();
    MapParams params = Planets.lookUp(main, Planets.PLACE).get().getIntent()
        .getSerializableExtra("message", MapParams.class);

    params.planetParameters = "10 120 30 2 3";
    // Only planetParameters changes here, and each openMap starts a new OpenGL screen from it.
    main.openMap(params);
    assertEquals("10.0 120.0 30.0 2.0 3.0",
        Planets.next(main, OpenGLActivity.class).get().sceneState.getPlanetParameters());

    // Seven fields: pitch / 2 - 45, zoom / 15, and roll last
    params.planetParameters = "10 90 7 7 15 2 30";
    main.openMap(params);
    // The result is 90 / 2 - 45 = 0 and 15 / 15 = 1. The sixth field, 2, becomes the fifth, and
    // the third and fourth fields, 7 and 7, do not appear.
    assertEquals("10.0 0.0 30.0 1.0 2.0",
        Planets.next(main, OpenGLActivity.class).get().sceneState.getPlanetParameters());

    // Another count keeps the preset
    params.planetParameters = "10 90 7";
    main.openMap(params);
    assertEquals("0.0 0.0 0.0 1.0 1.0",
        Planets.next(main, OpenGLActivity.class).get().sceneState.getPlanetParameters());
  }

  /**
   * Starts a fresh main screen and asks Street View for the place. It expects the given message as
   * the latest toast and no activity started.
   */
  private static void assertRefused(String place, int message) {
    SmallPlanetActivity main = Planets.main();
    ((EditText) main.findViewById(R.id.place)).setText(place);
    main.findViewById(R.id.street_view).performClick();
    Planets.idle();

    assertEquals(main.getString(message), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test
  public void emptyMalformedAndFarPlacesOpenNothing() {
    assertRefused("  ", R.string.place_empty);
    // One number alone, or a word where a number belongs, is refused as invalid.
    assertRefused("48.8584", R.string.place_invalid);
    assertRefused("north,2.29", R.string.place_invalid);
    assertRefused("40.7,-74.0", R.string.no_panorama);
  }
}
