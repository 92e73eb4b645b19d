/*
 * Function that attaches the shared FAQ toggle listener to a view.
 */
package com.dorderio.app.activity

import android.view.View

internal val setFaqClickListener = { v: View ->
  v.setOnClickListener(faqToggleClickListener)
}
