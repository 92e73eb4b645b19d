/*
 * Decides what follows a download request once a Boolean outcome arrives. The branches are checked
 * in order. A false outcome toasts a connection or error message, and PDF or premium access starts
 * the download. Failing both, and while host's dialog is showing, it either shows the share
 * dialog, when the free-PDF pref is set, or fetches credit and opens AvailableCreditActivity.
 * dismissDialog's result gates most actions, so each one runs only when it returns true.
 */
package com.dorderio.app.fragments

import android.content.Intent
import extensions.withArguments as withArgs
import common.getBoolean
import common.defaultPrefs as prefs
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.utilities.hasPdfOrPremiumAccess as canDownloadFreePdf
import com.dorderio.app.utilities.fetchCredit
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.util.serialized as toJsonString
import extensions.isAlive as isActive
import extensions.setItemId
import com.dorderio.core.util.toolbarActivity
import extensions.lifecycleActivity
import org.jetbrains.anko.internals.AnkoInternals

internal class DownloadResultHandler(
    private val host: Download,
    private val intent: Intent,
    private val pages: IntArray
) : (Boolean) -> Unit {

    override fun invoke(p1: Boolean) {
        if (!p1) {
            if (host.fragment.dismissDialog())
                host.fragment.toastCheckConnectionOrErrorDefault()
        } else if (canDownloadFreePdf()) {
            if (host.fragment.dismissDialog())
                host.startDownload(intent)
        } else if (host.fragment.isDialogShowing && prefs().getBoolean("prefsKeyFreePdfDownloads")) {
            host.fragment.dismissDialog()
            (host.fragment.toolbarActivity)?.showDialogFragment(DialogScreen.SHARE_YOUR_LOVE.create().apply {
                withArgs("argReason" to "Download PDF")
                // The intent's hash code serves as the item id here and as "item" for the credit
                // screen, tying both to this request.
                setItemId(intent.hashCode().toLong())
            }, true)
        } else if (host.fragment.isDialogShowing) {
            // The credit callback checks again that the dialog was dismissed and the fragment is
            // alive. A null result toasts. Otherwise AvailableCreditActivity opens with the
            // serialized project, the PDF-flow flag, the first requested page (null when pages is
            // empty) and the intent's hash code.
            host.fragment.lifecycleActivity?.fetchCredit {
                if (host.fragment.dismissDialog() && host.fragment.isActive) {
                    if (it != null) {
                        val params = arrayOf<Pair<String, Any?>>(
                            "argProject" to host.project.toJsonString(),
                            "argPdfFlow" to true,
                            "index" to pages.firstOrNull(),
                            "item" to intent.hashCode()
                        )
                        host.fragment.apply {
                            startActivity(lifecycleActivity?.let { activity ->
                                AnkoInternals.createIntent(activity, AvailableCreditActivity::class.java, params)
                            })
                        }
                    } else
                        host.fragment.toastCheckConnectionOrErrorDefault()
                }
            }
        } else if (host.fragment.isDialogShowing) {
            host.fragment.lifecycleActivity?.upgradeToDefault("Download imported PDF")
        }
    }
}
