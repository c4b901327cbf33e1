package com.ixlerex.cosnier.smallplanet;

import android.view.View;

final class HideProgressRunnable
  implements Runnable
{
  private final PlanetRenderer renderer;

  HideProgressRunnable(PlanetRenderer renderer)
  {
    this.renderer = renderer;
  }

  @Override
  public final void run()
  {
    // The panorama is in the render target: the loading indicator goes.
    this.renderer.activity.progressBar.setVisibility(View.GONE);
  }
}
