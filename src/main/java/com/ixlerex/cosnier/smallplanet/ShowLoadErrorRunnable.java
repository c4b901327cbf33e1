/*
 * Shows the long load-error toast with the renderer's context; ImageLoadTask runs it directly in
 * onPostExecute when a tile fails to load.
 */
package com.ixlerex.cosnier.smallplanet;

import android.widget.Toast;

final class ShowLoadErrorRunnable
  implements Runnable
{
  private final PlanetRenderer renderer;

  ShowLoadErrorRunnable(PlanetRenderer renderer)
  {
    this.renderer = renderer;
  }

  @Override
  public final void run()
  {
    Toast.makeText(this.renderer.context, R.string.load_error, Toast.LENGTH_LONG).show();
  }
}
