@file:JvmName("ResourcesKt")
@file:JvmMultifileClass

package resources

import android.app.Activity
import android.content.Context
import com.dorderio.core.base.Config

/** [context] with the app's changes to it (such as the language chosen in the app, Config.contextModifier) */
fun wrapContext(context: Context): Context = Config.contextModifier?.modifyContext(context, false) ?: context

/** Brings the resources of [activity] in line with the app's context changes (Config.contextModifier) */
fun updateResources(activity: Activity) {
    Config.contextModifier?.applyContext(activity)
}
