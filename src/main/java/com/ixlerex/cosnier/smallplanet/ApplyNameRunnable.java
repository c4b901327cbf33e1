/*
 * Runs when queued by NameConfirmListener through glView.queueEvent: renders the scene to a 32x32
 * bitmap for the bookmark's icon, then adds the bookmark to the static list.
 */
package com.ixlerex.cosnier.smallplanet;

final class ApplyNameRunnable
  implements Runnable
{
  private NameConfirmListener listener;
  private final Bookmark bookmark;

  ApplyNameRunnable(NameConfirmListener listener, Bookmark bookmark)
  {
    this.listener = listener;
    this.bookmark = bookmark;
  }

  @Override
  public final void run()
  {
    bookmark.icon = this.listener.activity.sceneState.renderToBitmap(32, 32, false, null);
    SmallPlanetActivity.bookmarks.add(bookmark);
  }
}
