package com.dorderio.app.activity

import android.os.Bundle
import analytics.Analytics
import com.dorderio.app.utilities.shareText
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R
import config.ConfigLoader
import f0.openUrl

/**
 * Tells the user that a feature ("argReason", such as "Create template") is used in the web app,
 * on a computer: they can open the web app here or send themselves its link. The screen closes
 * with the dialog.
 */
class DesktopFeaturesActivity : ToolbarActivity() {

    override val layoutResId: Int
        get() = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (savedInstanceState != null)
            return

        val feature = intent.getStringExtra("argReason") ?: getString(R.string.app_name)
        val link = ConfigLoader.webUrl
        Analytics.logEvent("Desktop feature", mapOf("reason" to feature))

        val dialog = alert(getString(R.string.s_is_available_in_the_web_app_etc, feature), getString(R.string.available_on_desktop)) {
            positiveButton(R.string.send_me_the_link) {
                shareText(getString(R.string.available_on_desktop), link)
            }
            neutralButton(R.string.open_elsewhere) {
                openUrl(link)
            }
            negativeButton(android.R.string.cancel) { }
        }.showWithContentDescriptions()

        if (dialog == null)
            finish()
        else
            dialog.setOnDismissListener { finish() }
    }
}
