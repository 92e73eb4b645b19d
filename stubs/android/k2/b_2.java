// Stand-in for the balloon popup library's hide timer under the shrunk app's name k2.b_2
// (it.beppi:balloonpopuplibrary is not served): runs a task after a delay, can be cancelled (a())
// or restarted with a new delay (b(int)).
package k2;

import android.os.Handler;
import android.os.Looper;

public final class b_2 {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    /** Starts the timer: {@code task} runs after {@code delayMillis}. */
    public b_2(int delayMillis, Runnable task) {
        this.task = task;
        handler.postDelayed(task, delayMillis);
    }

    /** Cancels the pending run. */
    public void a() {
        handler.removeCallbacks(task);
    }

    /** Restarts the timer so the task runs {@code delayMillis} from now. */
    public void b(int delayMillis) {
        handler.removeCallbacks(task);
        handler.postDelayed(task, delayMillis);
    }
}
