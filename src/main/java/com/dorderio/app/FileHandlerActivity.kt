/*
 * Base for activities launched with a file: onCreate shows a loading dialog whose dismissal
 * finishes the activity, then handleIntent checks for a file, sign-in and storage permissions
 * before calling the subclass's handleFile. Results for request code 5002 either end with a toast
 * or call handleIntent again, and permissionAttempts counts the tries.
 */
package com.dorderio.app

import android.content.Intent
import android.os.Bundle
import resources.getString as formatResString
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.app.utilities.redirectToRegister
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.assertPermissions
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import config.AppInfo as AppInfoProvider

/**
 * Base for activities that receive a file through their launch intent and handle it once storage permissions are granted.
 */
abstract class FileHandlerActivity : ToolbarActivity() {

    override val layoutResId: Int
        get() = R.layout.activity_container_no_toolbar

    /**
     * Raised by handleIntent each time it reaches the permission check. Retries run only while it
     * is below 3, so the first call can be followed by at most two more (1→2→3).
     */
    private var permissionAttempts = 0

    /**
     * Subclasses return false to skip the login and offline check in handleIntent.
     */
    open fun requiresSignIn(): Boolean = true

    /**
     * Called once storage permissions are available.
     */
    abstract fun handleFile()

    /**
     * Message resource for the storage permission toast, formatted with the app name.
     */
    open val permissionRationale: Int
        get() = R.string.s_need_access_to_your_downloads_folder_to_save_your_file

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgressDialogRes(R.string.loading)
        // Any later dismissal of this dialog, including one from a subclass calling dismissDialog,
        // ends the activity.
        currentDialog?.setOnDismissListener {
            finish()
        }

        handleIntent()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            5002 -> {
                // True when any entry in grantResults was denied; that case shows the rationale
                // toast and closes the activity, and an empty grantResults gets no retry.
                val granted = grantResults.anyDenied()

                if (granted) {
                    showContextToast(this, formatResString(permissionRationale, AppInfoProvider.appName))
                    finish()
                } else if (grantResults.isNotEmpty() && permissionAttempts < 3)
                    handleIntent()
            }
        }
    }

    fun handleIntent() {
        val intent = intent

        // A file counts as present when there is a data URI or an EXTRA_STREAM extra; otherwise
        // the activity toasts and closes.
        if (intent.data != null || intent.hasExtra(Intent.EXTRA_STREAM)) {
            if (!requiresSignIn() || isLoggedIn || isOfflineMode) {
                ++permissionAttempts

                if (assertPermissions(
                        5002,
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                )
                    handleFile()
            } else {
                // The callback relaunches this same intent so the file is handled after sign-in,
                // and this activity finishes meanwhile.
                redirectToRegister(this@FileHandlerActivity, R.string.you_will_be_taken_to_the_right_screen_after_you_sign_in) {
                    it.startActivity(intent)
                }

                finish()
            }
        } else {
            showContextToastRes(this@FileHandlerActivity, R.string.the_selected_file_seems_to_be_missing)
            finish()
        }
    }
}
