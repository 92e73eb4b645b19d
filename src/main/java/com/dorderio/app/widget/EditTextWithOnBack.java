/*
 * Text field that tells a listener about the back key before the input method sees it. On the
 * key's release, onKeyPreIme passes the field and its current text to the listener if one is set.
 * Then, for every key, it dispatches the event through the view's own key handling and returns
 * that result as the consumed flag.
 */
package com.dorderio.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.view.TextInputEditText;

public final class EditTextWithOnBack extends TextInputEditText {

  public EditTextWithOnBack(Context context) {
    super(context);
  }

  public EditTextWithOnBack(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public EditTextWithOnBack(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public interface OnImeBackListener {

    void onImeBack(EditTextWithOnBack ctrl, String text);
  }

  /**
   * Null means no callback; it is read once per event into a local before the null check.
   */
  public OnImeBackListener imeBackListener;

  public final void setOnEditTextImeBackListener(OnImeBackListener listener) {
    imeBackListener = listener;
  }

  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      if (event.getAction() == KeyEvent.ACTION_UP) {
        OnImeBackListener listener = imeBackListener;
        if (listener != null) {
          listener.onImeBack(this, HelpersKt.getTextString(this));
        }
      }
    }

    return dispatchKeyEvent(event);
  }
}
