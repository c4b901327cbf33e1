package com.ixlerex.cosnier.smallplanet;

final class ApplyNameRunnable
  implements Runnable
{
  private NameConfirmListener listener;
  private final Bookmark request;

  ApplyNameRunnable(NameConfirmListener listener, Bookmark request)
  {
    this.listener = listener;
    this.request = request;
  }

  @Override
  public final void run()
  {
    // This runs on the renderer thread. The bookmark is listed only after its 32x32 icon is set.
    request.icon = this.listener.activity.sceneState.renderToBitmap(32, 32, false, null);
    SmallPlanetActivity.bookmarks.add(request);
  }
}
