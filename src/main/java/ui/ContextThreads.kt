package ui

import android.content.Context
import com.dorderio.core.base.onUiThread

/**
 * Runs [action] on the main thread with [context] as its receiver: at once when already there,
 * else posted. Nothing runs when [context] is an activity that is finishing or destroyed by then.
 * For work that a background thread (a request's, for one) hands back to the app.
 */
fun runOnContext(context: Context, action: Context.() -> Unit) = onUiThread(context) { it.action() }
