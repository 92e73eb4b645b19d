package com.dorderio.app.fragments.library

import android.app.Activity
import com.dorderio.app.model.BrandKitField

/** Lets the user give this field a value, starting from its own ([BrandKitField.edit]); [andDo] runs once it is saved */
fun BrandKitField.edit(activity: Activity, andDo: () -> Unit) = edit(activity, null, andDo)
