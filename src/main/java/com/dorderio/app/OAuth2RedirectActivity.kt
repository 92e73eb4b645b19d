/*
 * Receives OAuth2 redirect URIs; only those starting with "pdk" map to an app, App.PINTEREST. The
 * state parameter is read as "<package>:...", and if it names another installed package with the
 * same signing certificate, the URI is forwarded there. Otherwise the state must equal
 * app.oauthState(), and the authorization code is sent to the server while a processing dialog is
 * up. On success, an event carrying the number stored under prefsKeyOAuth2Requester is posted.
 */
package com.dorderio.app

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import helpers.appPackageName
import common.getInt
import resources.getString as getResString
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.iToast as showContextToast
import com.dorderio.flyers.R
import logging.d
import logging.log

class OAuth2RedirectActivity : ToolbarActivity() {

    override val layoutResId: Int
        get() = R.layout.activity_container_no_toolbar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.data?.let { uri ->
            val str = uri.toString()
            // The query carries the authorization code, so it is left out of the logs
            val uriWithoutQuery = uri.buildUpon().clearQuery().build()
            d("Authorize: Redirect to $uriWithoutQuery")

            val app = when {
                str.startsWith("pdk") -> App.PINTEREST
                else -> null
            }

            val state = uri.getQueryParameter("state")
            val expectedState = app?.oauthState()
            val requesterNumber = prefs.getInt("prefsKeyOAuth2Requester")
            // substringBefore returns the whole state when it has no ':', so such a state is also
            // treated as a package name.
            val requestingPackage = state?.substringBefore(':')

            // A package that is not installed does not give SIGNATURE_MATCH, so such a state falls
            // through to the checks below, as does one naming this app.
            if (requestingPackage != null && requestingPackage != appPackageName && isSignedLikeThisApp(requestingPackage)) {
                d("Authorize: User opened wrong app, redirecting $uriWithoutQuery to $requestingPackage")
                Intent(Intent.ACTION_VIEW, uri)
                    .setPackage(requestingPackage)
                    .apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                    .let(::startActivity)
                finish()
            } else if (app != null && state == expectedState) {
                val code = uri.getQueryParameter("code")

                if (code == null) {
                    d("Authorize: User declined authorization")
                    finish()
                } else {
                    d("Authorize: Authorization code received")
                    showProgressDialogRes(R.string.processing)

                    currentDialog?.setOnDismissListener {
                        finish()
                    }

                    FirestarterK(
                        this,
                        "schedulepost/${app.nameLowerCase}" + str.replaceBefore('?', ""),
                        checkRights = true
                    ) { result ->
                        if (result.code == 200 && isDialogShowing()) {
                            d("Authorize: Authorization code redirected to server")
                            // Posted only when the server answered 200 and the dialog is still up.
                            Event("cmdOAuth2Authorized", null, requesterNumber, null, app).post3(100)
                        } else if (isDialogShowing()) {
                            d("Authorize: Unable to redirect authorization code to server, ${result.code}, ${result.body}")
                            toastRequestProcessingError()
                        }

                        // Dismissing in both outcomes triggers the listener set above, which
                        // finishes the activity.
                        dismissDialog()
                    }
                }
            } else {
                // Reached when no app matched the URI, or when the state differs from the expected
                // one.
                val errorMessage = if (app == null)
                    "Authorize: Unsupported URI $uriWithoutQuery"
                else
                    "Authorize: State token was tampered with ($state != $expectedState)"

                log(6, errorMessage)
                showContextToast(this, getResString(R.string.terrible_failure) + "\n" + getResString(R.string.please_try_again_soon))
                finish()
            }
        } ?: finish()
    }

    /**
     * True only when PackageManager reports that both packages have matching signatures.
     */
    private fun isSignedLikeThisApp(packageName: String): Boolean =
        packageManager.checkSignatures(appPackageName, packageName) == PackageManager.SIGNATURE_MATCH
}
