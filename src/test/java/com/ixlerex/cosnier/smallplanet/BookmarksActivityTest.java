/*
 * Drives the bookmark flow under Robolectric. Bookmarks are saved from a planet opened with
 * Planets.lookUp for Planets.PLACE, then the list is opened from the main screen's menu and used
 * to open, rename and delete them. Helpers fill in and confirm the bookmark name dialog, open a
 * row's context menu, and render a row to read its name while checking that its icon is 32 pixels
 * wide. Planets.idle follows each click before anything is asserted.
 */
package com.ixlerex.cosnier.smallplanet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.StreetViewStandIn;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookmarksActivityTest {
  /**
   * The test sets this, and stopStreetView stops it after the test.
   */
  private StreetViewStandIn streetView;

  @After
  public void stopStreetView() {
    streetView.stop();
  }

  private static void bookmark(OpenGLActivity activity, String name) {
    shadowOf(activity).clickMenuItem(R.id.menu_bookmark);
    // The dialog's custom view is the EditText the name is typed into.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(dialog).getView()).setText(name);
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Planets.idle();
  }

  /** Long-presses the row and picks the context menu's item. */
  private static void contextMenu(ListView rows, int position, int item) {
    assertTrue(rows.showContextMenuForChild(rows.getChildAt(position)));
    AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(menu.getListView()).performItemClick(item);
    Planets.idle();
  }

  private static String rowName(ListView list, int position) {
    View row = list.getAdapter().getView(position, null, list);
    ImageView icon = row.findViewById(R.id.bookmark_icon);
    assertEquals(32, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    return ((TextView) row.findViewById(R.id.bookmark_name)).getText().toString();
  }

  @Test
  public void listOpensRenamesAndDeletesBookmarks() throws Exception {
    streetView = Planets.streetView();
    SmallPlanetActivity main = Planets.main();
    OpenGLActivity planet = Planets.lookUp(main, Planets.PLACE).get();
    bookmark(planet, "First");
    // Zooming before the second bookmark gives it a view that differs from the first one, which
    // the Open checks below tell apart.
    planet.sceneState.adjustZoom(-1.0f);
    String secondView = planet.sceneState.getPlanetParameters();
    bookmark(planet, "Second");
    // An empty name still makes a row, with an empty label.
    bookmark(planet, "");
    planet.finish();

    BookmarksActivity list = openList(main);
    ListView rows = list.getListView();
    assertEquals(3, rows.getAdapter().getCount());
    assertEquals("First", rowName(rows, 0));
    assertEquals("Second", rowName(rows, 1));
    assertEquals("", rowName(rows, 2));

    // Tap opens the bookmark's panorama at its view
    shadowOf(rows).performItemClick(1);
    assertTrue(list.isFinishing());
    // Tapping row 1 finishes the list, and the reopened planet carries the Street View panorama id
    // and the zoomed view stored with "Second".
    OpenGLActivity reopened = Planets.next(main, OpenGLActivity.class).get();
    assertEquals(StreetViewStandIn.PANO_ID,
        ((MapParams) reopened.getIntent().getSerializableExtra("message")).panoId);
    assertEquals(secondView, reopened.sceneState.getPlanetParameters());

    // So does the context menu's Open
    list = openList(main);
    // Context item 0 is Open; row 0 is "First", saved before the zoom, so its view is not
    // secondView.
    contextMenu(list.getListView(), 0, 0);
    assertNotEquals(secondView,
        Planets.next(main, OpenGLActivity.class).get().sceneState.getPlanetParameters());

    // Rename
    list = openList(main);
    rows = list.getListView();
    // Context item 1 is Rename; its dialog starts with the current name and takes plain text.
    contextMenu(rows, 1, 1);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    EditText name = (EditText) shadowOf(dialog).getView();
    assertEquals("Second", name.getText().toString());
    assertEquals(InputType.TYPE_CLASS_TEXT, name.getInputType() & InputType.TYPE_MASK_CLASS);
    name.setText("Tower");
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Planets.idle();
    // rowName renders a fresh row from the live list, so the new name shows without reopening the
    // list.
    assertEquals("Tower", rowName(rows, 1));

    // Delete: the others keep their order
    contextMenu(rows, 0, 2);
    // Context item 2 is Delete; removing row 0 moves "Tower" and the empty name up by one.
    assertEquals(2, rows.getAdapter().getCount());
    assertEquals("Tower", rowName(rows, 0));
    assertEquals("", rowName(rows, 1));

    // Up closes the list
    assertTrue(shadowOf(list).clickMenuItem(android.R.id.home));
    assertTrue(list.isFinishing());
  }

  /**
   * Opens the list through the main screen's menu and returns the activity that was started.
   */
  private static BookmarksActivity openList(SmallPlanetActivity main) {
    shadowOf(main).clickMenuItem(R.id.menu_bookmarks);
    return Planets.next(main, BookmarksActivity.class).get();
  }
}
