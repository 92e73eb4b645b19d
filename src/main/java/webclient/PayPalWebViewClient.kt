package webclient

import android.app.Activity
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * The web view client of the PayPal page ([com.dorderio.app.activity.PayPalActivity]): web pages
 * (PayPal's and the app's site) open in the web view itself; a link of any other scheme is the
 * page handing back to the app (approved or cancelled), which closes [activity]. Nothing is paid
 * or unlocked here: the server confirms a payment, and the app asks it afterwards.
 */
class PayPalWebViewClient(private val activity: Activity) : WebViewClient() {

    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true))
            return false

        activity.finish()
        return true
    }
}
