package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;

final class EnableOptionListener
  implements DialogInterface.OnClickListener
{
  private OpenGLActivity activity;
  private final boolean enabled;

  EnableOptionListener(OpenGLActivity activity, boolean enabled)
  {
    this.activity = activity;
    this.enabled = enabled;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // The stored flag goes first and true second. The disable listener passes false instead.
    this.activity.saveMap(this.enabled, true);
  }
}
