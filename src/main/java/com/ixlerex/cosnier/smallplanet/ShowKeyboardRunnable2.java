package com.ixlerex.cosnier.smallplanet;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class ShowKeyboardRunnable2
  implements Runnable
{
  private FocusKeyboardListener listener;
  private final EditText textField;

  ShowKeyboardRunnable2(FocusKeyboardListener listener, EditText text)
  {
    this.listener = listener;
    this.textField = text;
  }

  @Override
  public final void run()
  {
    ((InputMethodManager)this.listener.activity.getSystemService("input_method"))
        .showSoftInput(this.textField, InputMethodManager.SHOW_IMPLICIT);
  }
}
