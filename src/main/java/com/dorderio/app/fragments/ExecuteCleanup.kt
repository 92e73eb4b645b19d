/*
 * Callback that clears the notification tied to a URL and then finishes the fragment's action for
 * the project. The RecyclerView argument is not used. Cleanup happens only while the fragment
 * still has an activity.
 */
package com.dorderio.app.fragments

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Project
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat
import system.notificationManager
import org.jetbrains.anko.intentFor
import extensions.lifecycleActivity

class ExecuteCleanup(
    private val fragment: ConvertFiles,
    private val action: PdfConvertService.Action,
    private val url: String,
    private val project: Project
) : (RecyclerView) -> Unit {

    override fun invoke(rvFiles: RecyclerView) {
        // With no activity, the notification is left in place and only the finishing step runs.
        fragment.lifecycleActivity?.let { activity ->
            val notificationId = NotificationService.notificationId(url)
            // Let the running service cancel its own notification, otherwise cancel it directly
            if (NotificationService.runningServices.contains(PdfConvertService::class.java.name))
                activity.startServiceCompat(
                    activity.intentFor<PdfConvertService>(
                        "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
                    )
                )
            else
                notificationManager(activity).cancel(notificationId)
        }
        // Runs outside the activity check, so finishExecution is called even when
        // lifecycleActivity is null.
        fragment.finishExecution(action, project)
    }
}
