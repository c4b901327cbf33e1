/*
 * Carries one progress value to a ProgressDialog in a Runnable; saveMap's dialog has a maximum of
 * 100, so values count out of 100.
 */
package com.ixlerex.cosnier.smallplanet;

import android.app.ProgressDialog;

final class SetProgressRunnable
  implements Runnable
{
  private final ProgressDialog dialog;
  private final int progress;

  SetProgressRunnable(ProgressDialog dialog, int progress)
  {
    this.dialog = dialog;
    this.progress = progress;
  }

  @Override
  public final void run()
  {
    this.dialog.setProgress(this.progress);
  }
}
