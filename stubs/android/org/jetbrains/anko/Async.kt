// Stand-in for Anko Commons' background tasks (org.jetbrains.anko:anko-commons 0.10.8, not served):
// doAsync runs a task on a shared background pool; uiThread hands the weakly held receiver back to
// the main thread, or reports false once the receiver is gone.
package org.jetbrains.anko

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * The receiver of a [doAsync] task: holds the object the task was started on only weakly, so a
 * finished activity can be collected while its task still runs.
 */
class AnkoAsyncContext<T>(val weakRef: WeakReference<T>) {
    /** The weakly held receiver, under the shorter name the app's code gives it; see [weakRef]. */
    val ref: WeakReference<T>
        get() = weakRef
}

/**
 * Runs [f] with the receiver on the main thread: at once when already there, otherwise posted.
 * Returns false, and runs nothing, when the receiver has been collected.
 */
fun <T> AnkoAsyncContext<T>.uiThread(f: (T) -> Unit): Boolean {
    val ref = weakRef.get() ?: return false
    if (Looper.getMainLooper() == Looper.myLooper())
        f(ref)
    else
        MainThread.handler.post { f(ref) }
    return true
}

/**
 * Runs [task] on the background pool with this object as its weakly held receiver. A throwable
 * from the task goes to [exceptionHandler] (by default it is logged).
 */
fun <T> T.doAsync(
    exceptionHandler: ((Throwable) -> Unit)? = crashLogger,
    task: AnkoAsyncContext<T>.() -> Unit
): Future<Unit> {
    val context = AnkoAsyncContext(WeakReference(this))
    return BackgroundExecutor.submit {
        try {
            context.task()
        } catch (t: Throwable) {
            exceptionHandler?.invoke(t)
        }
    }
}

private val crashLogger: (Throwable) -> Unit = { Log.e("Anko", "doAsync task failed", it) }

private object MainThread {
    val handler = Handler(Looper.getMainLooper())
}

/** The shared pool of [doAsync]: two threads a core, as Anko sized it. */
internal object BackgroundExecutor {
    private val executor: ExecutorService =
        Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors())

    fun <T> submit(task: () -> T): Future<T> = executor.submit(task)
}
