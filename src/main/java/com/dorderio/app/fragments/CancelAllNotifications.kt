/*
 * Sends a cancel-all request, as a boolean intent extra set to true, to each of the two conversion
 * services that NotificationService lists as running.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat
import org.jetbrains.anko.intentFor

object CancelAllNotifications : (Activity) -> Unit {
    override fun invoke(activity: Activity) {
        // The two checks are independent and match on the fully qualified class name, so both
        // services, one or neither may get the request.
        if (NotificationService.runningServices.contains(PdfConvertService::class.java.name))
            activity.startServiceCompat(
                activity.intentFor<PdfConvertService>("NotificationService:Internal:CANCEL_ALL" to true)
            )

        if (NotificationService.runningServices.contains(ConvertToPdfService::class.java.name))
            activity.startServiceCompat(
                activity.intentFor<ConvertToPdfService>("NotificationService:Internal:CANCEL_ALL" to true)
            )
    }
}
