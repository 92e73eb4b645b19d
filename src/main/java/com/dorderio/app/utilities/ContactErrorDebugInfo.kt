package com.dorderio.app.utilities

import android.app.Activity
import org.json.JSONObject

/**
 * [showContactErrorDialog] for a failed request whose details go into the ticket: when the user
 * contacts support, [debugInfoListener] adds them (the request, its status) to the ticket's data;
 * [onDismissListener] runs once the dialog is closed.
 */
fun Activity.showContactErrorDialog(onDismissListener: (() -> Unit)?, debugInfoListener: (JSONObject) -> Unit) =
    showContactErrorDialog(
        callback = onDismissListener,
        onContactClick = {
            showFeedbackFormAppendingData(append = { joData ->
                joData.put("reason", "android_error")
                debugInfoListener(joData)
            })
        }
    )
