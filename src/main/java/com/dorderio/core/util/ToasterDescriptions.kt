package com.dorderio.core.util

import android.view.View
import androidx.annotation.StringRes

/** Describes this view by the string [descriptionRes], which a long press also shows as a toast ([placeToaster]) */
fun View.toasterDescription(@StringRes descriptionRes: Int) {
    contentDescription = context.getString(descriptionRes)
    placeToaster(descriptionRes)
}
