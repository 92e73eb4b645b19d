package com.dorderio.core.util

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.core.activity.ToolbarActivity

/*
 * The host ToolbarActivity of a fragment, and the call forms of the Context and View accessors of
 * HelpersKt.kt.
 */

/** The activity this fragment is attached to, when it is a [ToolbarActivity] */
val Fragment.toolbarActivity: ToolbarActivity?
    get() = activity as? ToolbarActivity

/** [Fragment.toolbarActivity] as a call */
fun Fragment.toolbarActivity(): ToolbarActivity? = toolbarActivity

/** The context's [ToolbarActivity] (see HelpersKt.kt), as a call */
fun Context.toolbarActivity(): ToolbarActivity? = toolbarActivity

/** The [ToolbarActivity] of the view's context (see HelpersKt.kt), as a call */
fun View.toolbarActivity(): ToolbarActivity? = toolbarActivity

/** The [ToolbarActivity] of a fragment that may be null */
@JvmName("toolbarActivityOf")
fun toolbarActivity(fragment: Fragment?): ToolbarActivity? = fragment?.toolbarActivity
