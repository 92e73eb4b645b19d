/*
 * A video view whose constructors all chain to the private four-argument one. That constructor
 * runs the parent setup and then calls setCanBeFocused with false. The parent's four-argument
 * constructor requires API 21 or later.
 */
package com.dorderio.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.dorderio.core.util.HelpersKt;

public final class NonFocusingVideoView extends VideoView {
  public NonFocusingVideoView(Context context) {
    this(context, null);
  }

  public NonFocusingVideoView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NonFocusingVideoView(Context context, AttributeSet attrs, int defStyle) {
    this(context, attrs, defStyle, 0);
  }

  private NonFocusingVideoView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    super(context, attrs, defStyle, defStyleRes);
    HelpersKt.setCanBeFocused(this, false);
  }
}
