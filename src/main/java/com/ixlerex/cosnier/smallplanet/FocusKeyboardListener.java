/*
 * Whenever the watched view's focus changes, posts a ShowKeyboardRunnable with this listener and
 * the text field to the field's queue; hasFocus is ignored, so losing focus posts it too.
 */
package com.ixlerex.cosnier.smallplanet;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

final class FocusKeyboardListener
  implements View.OnFocusChangeListener
{
  Context activity;
  private final EditText textField;

  FocusKeyboardListener(Context activity, EditText text)
  {
    this.activity = activity;
    this.textField = text;
  }

  @Override
  public final void onFocusChange(View view, boolean hasFocus)
  {
    this.textField.post(new ShowKeyboardRunnable(this, this.textField));
  }
}
