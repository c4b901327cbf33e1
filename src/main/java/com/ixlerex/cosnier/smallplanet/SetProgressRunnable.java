package com.ixlerex.cosnier.smallplanet;

import android.app.ProgressDialog;

final class SetProgressRunnable
  implements Runnable
{
  private final ProgressDialog dialog;
  private final int progress;

  SetProgressRunnable(PlanetRenderer renderer, ProgressDialog dialog, int progress)
  {
    // The renderer argument is not kept.
    this.dialog = dialog;
    this.progress = progress;
  }

  @Override
  public final void run()
  {
    this.dialog.setProgress(this.progress);
  }
}
