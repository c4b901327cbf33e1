package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;

final class EnableOptionListener
  implements DialogInterface.OnClickListener
{
  private OpenGLActivity activity;
  private final boolean share;

  EnableOptionListener(OpenGLActivity activity, boolean share)
  {
    this.activity = activity;
    this.share = share;
  }

  @Override
  public final void onClick(DialogInterface dialog, int id)
  {
    // The share flag goes first and true second. The disable listener passes false instead.
    this.activity.saveMap(this.share, true);
  }
}
