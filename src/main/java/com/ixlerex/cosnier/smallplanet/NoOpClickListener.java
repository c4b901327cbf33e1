package com.ixlerex.cosnier.smallplanet;

import android.content.Context;
import android.content.DialogInterface;

/**
 * This does nothing on click and leaves dismissal to the dialog. The activity argument is ignored.
 */
final class NoOpClickListener
  implements DialogInterface.OnClickListener
{
  NoOpClickListener(Context activity) {}

  @Override
  public final void onClick(DialogInterface dialog, int id) {}
}
