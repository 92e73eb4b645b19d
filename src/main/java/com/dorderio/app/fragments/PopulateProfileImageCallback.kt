/*
 * Fades an image in only when it was just assigned, and otherwise leaves it unchanged.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import com.dorderio.core.base.fadeIn

val PopulateProfileImageCallback: (ImageView, Boolean) -> Unit = { image: ImageView, justAssignedImage: Boolean ->
  if (justAssignedImage)
    image.fadeIn()
}
