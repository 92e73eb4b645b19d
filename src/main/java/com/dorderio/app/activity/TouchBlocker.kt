/*
 * Touch listener that returns true, consuming every touch event it receives.
 */
package com.dorderio.app.activity

import android.view.View

internal val touchBlocker = View.OnTouchListener { _, _ -> true }
