package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;

final class DisableOptionListener
  implements DialogInterface.OnClickListener
{
  private OpenGLActivity activity;
  private final boolean enabled;

  DisableOptionListener(OpenGLActivity activity, boolean enabled)
  {
    this.activity = activity;
    this.enabled = enabled;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // The stored flag goes first and false second. The enable listener passes true instead.
    this.activity.saveMap(this.enabled, false);
  }
}
