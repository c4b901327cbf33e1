/*
 * Handles the rename dialog's confirm button. It writes the field's text into the bookmark in
 * place, with an empty text kept as is, then tells BookmarksActivity's adapter, which reads the
 * shared list live, to redraw.
 */
package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;
import android.widget.EditText;

final class RenameBookmarkListener
  implements DialogInterface.OnClickListener
{
  private final BookmarksActivity activity;
  private final EditText textField;
  private final Bookmark bookmark;

  RenameBookmarkListener(BookmarksActivity activity, EditText text, Bookmark bookmark)
  {
    this.activity = activity;
    this.textField = text;
    this.bookmark = bookmark;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    this.bookmark.name = this.textField.getText().toString();
    ((BookmarkAdapter)this.activity.getListAdapter()).notifyDataSetChanged();
  }
}
