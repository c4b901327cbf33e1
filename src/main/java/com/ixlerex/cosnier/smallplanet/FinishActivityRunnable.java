package com.ixlerex.cosnier.smallplanet;

final class FinishActivityRunnable
  implements Runnable
{
  private final OpenGLActivity activity;

  FinishActivityRunnable(PlanetRenderer renderer, OpenGLActivity activity)
  {
    // The renderer argument is not kept.
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.finish();
  }
}
