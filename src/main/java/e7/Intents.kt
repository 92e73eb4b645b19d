package e7

import android.app.Activity
import android.content.Context
import android.content.Intent

/** The intent calls of intents/Intents.kt under their shortened names */
object a_2 {
    /** [intents.createIntent]: an intent for [clazz] with [params] as extras */
    @JvmStatic
    fun <T> a(context: Context, clazz: Class<out T>, params: Array<out Pair<String, Any?>>): Intent =
        intents.createIntent(context, clazz, params)

    /** [intents.startActivity]: starts [activity] with [params] as extras */
    @JvmStatic
    fun b(context: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        intents.startActivity(context, activity, params)
}
