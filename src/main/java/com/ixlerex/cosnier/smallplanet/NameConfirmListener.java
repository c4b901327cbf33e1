/*
 * When the naming dialog is confirmed, builds a Bookmark from the typed name, the backed-up map
 * state and the planet parameters, then passes it to glView.queueEvent, where ApplyNameRunnable
 * renders its icon and stores it.
 */
package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;
import android.widget.EditText;

final class NameConfirmListener
  implements DialogInterface.OnClickListener
{
  OpenGLActivity activity;
  private final EditText textField;

  NameConfirmListener(OpenGLActivity activity, EditText text)
  {
    this.activity = activity;
    this.textField = text;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // An empty field gives an empty name; it is not checked.
    String name = this.textField.getText().toString();

    Bookmark bookmark = new Bookmark();
    bookmark.name = name;
    bookmark.mapLocation = SmallPlanetActivity.instance.backupMapState();
    bookmark.planetParameters = this.activity.sceneState.getPlanetParameters();

    this.activity.glView.queueEvent(new ApplyNameRunnable(this, bookmark));
  }
}
