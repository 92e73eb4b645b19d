package com.dorderio.app.fragments

import android.content.res.Configuration
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.doAsync
import logging.logDebug
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Carries [action] out on [project], once its notification was cleared ([ExecuteCleanup]): the
 * export, split or merge ([ExecuteProject]).
 */
fun ConvertFiles.finishExecution(action: PdfConvertService.Action, project: Project) =
    ExecuteProject(this, action).invoke(project)

/** Whether the screen is a wide one (600 dp across or more, as a tablet's) */
fun Fragment.isWide(): Boolean = resources.configuration.screenWidthDp >= 600

/** Whether the screen is laid out for landscape now */
val Fragment.landscape: Boolean
    get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/** Whether the activity is started (shown): its running state ([ToolbarActivity.isRunning]) */
val ToolbarActivity.running: Boolean
    get() = isRunning

/**
 * Runs [block] on [activity] once it is started: at once when it is running, else when it next
 * starts (the block runs once).
 */
fun <A : ToolbarActivity> A.doWhenRunning(activity: A, block: A.() -> Unit) {
    if (activity.isRunning) {
        activity.block()
        return
    }
    activity.lifecycle.addObserver(object : LifecycleEventObserver {
        override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
            if (event == Lifecycle.Event.ON_START) {
                activity.lifecycle.removeObserver(this)
                activity.block()
            } else if (event == Lifecycle.Event.ON_DESTROY)
                activity.lifecycle.removeObserver(this)
        }
    })
}

/**
 * Runs [task] in the background ([doAsync]); with [ignoreErrors] a failure of the task (such as a
 * notification that is already gone) is only logged.
 */
fun <T> T.runAsync(ignoreErrors: Boolean, task: AnkoAsyncContext<T>.() -> Unit) = doAsync {
    if (ignoreErrors) {
        try {
            task()
        } catch (e: Exception) {
            logDebug("Background task failed: $e")
        }
    } else
        task()
}
