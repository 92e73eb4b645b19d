package helpers

import android.app.Activity

/** True while this activity runs: it exists and is neither finishing nor destroyed, so it can still show things. */
val Activity?.isRunning: Boolean
    get() = this != null && !isFinishing && !isDestroyed
