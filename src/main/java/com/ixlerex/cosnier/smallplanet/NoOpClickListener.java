package com.ixlerex.cosnier.smallplanet;

import android.content.DialogInterface;

/**
 * This does nothing on click and leaves dismissal to the dialog.
 */
final class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  @Override
  public final void onClick(DialogInterface dialog, int id) {}
}
