package com.dorderio.app.fragments

import android.text.InputType
import com.dorderio.app.model.Project
import com.dorderio.app.model.SecurityAction
import com.dorderio.app.utilities.downloadFile
import com.dorderio.app.utilities.hasPdfOrPremiumAccess
import com.dorderio.app.utilities.openUpgrade
import com.dorderio.app.utilities.securePdf
import com.dorderio.app.utilities.showErrorToast
import com.dorderio.core.base.Identifiable
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.showEditTextDialogWithDefaults
import com.dorderio.core.util.toolbarActivity
import com.dorderio.flyers.R
import java.io.File

/**
 * Asks for the password, then has the PDF worker put it on the raw PDF [project] or take it off
 * ([action]) and downloads the resulting PDF. A paid action needs PDF security: without it the
 * upgrade screen opens instead.
 */
fun ConvertFiles.applySecurity(action: SecurityAction, project: Project) {
    val host = toolbarActivity ?: return

    if (!action.freeToUse && !hasPdfOrPremiumAccess) {
        openUpgrade("PDF security " + Identifiable.key(action))
        return
    }

    host.showEditTextDialogWithDefaults(
        titleRes = if (action.removesProtection) R.string.enter_password else action.titleRes,
        hintRes = R.string.password,
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
    ) { password ->
        if (password.isEmpty())
            return@showEditTextDialogWithDefaults R.string.please_enter_password

        host.showProgress(R.string.loading)
        host.securePdf(action, project, password) { url ->
            host.hideProgress()
            val name = File(project.path).nameWithoutExtension.ifEmpty { "document" } +
                if (action.removesProtection) "_unlocked.pdf" else "_protected.pdf"

            when {
                url != null -> host.downloadFile(url, name)
                action.removesProtection -> host.toast(R.string.incorrect_password)
                else -> host.showErrorToast()
            }
        }
        null
    }
}
