/*
 * Asks the input method service to show the soft keyboard for the given field, reaching the
 * activity through FocusKeyboardListener.activity; the bookmark test expects this keyboard to be
 * visible.
 */
package com.ixlerex.cosnier.smallplanet;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable
  implements Runnable
{
  private FocusKeyboardListener listener;
  private final EditText textField;

  ShowKeyboardRunnable(FocusKeyboardListener listener, EditText text)
  {
    this.listener = listener;
    this.textField = text;
  }

  @Override
  public final void run()
  {
    ((InputMethodManager)this.listener.activity.getSystemService(Context.INPUT_METHOD_SERVICE))
        .showSoftInput(this.textField, InputMethodManager.SHOW_IMPLICIT);
  }
}
