package screens

import com.dorderio.app.Screen
import com.dorderio.core.fragment.WebScreenFragment
import common.ScreenId
import extensions.urlArgument
import f0.openUrl

/**
 * A web page shown in the app (WebContainerActivity: the terms, the privacy policy, the e-mail
 * preferences, the account page …). The address comes as the "url" argument, else as the "text"
 * of the activity's intent. Links to other kinds of addresses (mail, phone, store, other apps)
 * open in the app that handles them; web pages stay here.
 */
class Web : WebScreenFragment() {

    override val screen: ScreenId = Screen.WEB

    override val initialUrl: String?
        get() = urlArgument() ?: arguments?.getString("text") ?: activity?.intent?.getStringExtra("text")

    override fun shouldOpenUrl(url: String): Boolean {
        if (url.startsWith("https://", ignoreCase = true) || url.startsWith("http://", ignoreCase = true))
            return false

        // Not a web page: handed to the app that opens it, and kept out of the web view
        activity?.openUrl(url)
        return true
    }
}
