package helpers

import android.app.Activity
import android.content.Context

/** This context when it is an activity (a screen can be started from it and shown over it); else null. */
fun Context.returnIfInstance(): Activity? = this as? Activity
