/*
 * Wraps OpenGLActivity.finish in a Runnable, so code that takes a Runnable can close the activity.
 */
package com.ixlerex.cosnier.smallplanet;

final class FinishActivityRunnable
  implements Runnable
{
  private final OpenGLActivity activity;

  FinishActivityRunnable(OpenGLActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.finish();
  }
}
