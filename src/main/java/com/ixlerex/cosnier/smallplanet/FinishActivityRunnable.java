package com.ixlerex.cosnier.smallplanet;

final class FinishActivityRunnable
  implements Runnable
{
  private PlanetRenderer renderer;
  private final OpenGLActivity activity;

  FinishActivityRunnable(PlanetRenderer renderer, OpenGLActivity activity)
  {
    this.renderer = renderer;
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.finish();
  }
}
