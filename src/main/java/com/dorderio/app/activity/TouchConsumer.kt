/*
 * Touch listener object whose onTouch consumes each event by returning true.
 */
package com.dorderio.app.activity

import android.view.MotionEvent
import android.view.View

internal val touchConsumer = object : View.OnTouchListener
{
  override fun onTouch(v: View, event: MotionEvent) = true
}
