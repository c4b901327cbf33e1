package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;

final class DisableOptionListener
  implements DialogInterface.OnClickListener
{
  private OpenGLActivity activity;
  private final boolean share;

  DisableOptionListener(OpenGLActivity activity, boolean share)
  {
    this.activity = activity;
    this.share = share;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // The share flag goes first and false second. The enable listener passes true instead.
    this.activity.saveMap(this.share, false);
  }
}
