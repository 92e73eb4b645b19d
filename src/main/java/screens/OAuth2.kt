package screens

import android.content.Intent
import android.net.Uri
import com.dorderio.app.OAuth2RedirectActivity
import com.dorderio.app.Screen
import com.dorderio.core.fragment.WebScreenFragment
import common.ScreenId
import extensions.urlArgument

/**
 * A social network's sign-in page, shown in the app so the user can let the post scheduler post
 * for them. The authorization address comes as the "url" argument. When the network sends the
 * browser back to the app's redirect address (scheme "pdk…"), the redirect goes to
 * OAuth2RedirectActivity, which checks its state and hands the code to the server, and this
 * screen closes.
 */
class OAuth2 : WebScreenFragment() {

    override val screen: ScreenId = Screen.OAUTH2

    override val initialUrl: String?
        get() = urlArgument()

    /** Going back in the sign-in pages could resend a form, so back leaves the screen */
    override val isHistoryDisabled: Boolean
        get() = true

    override fun shouldOpenUrl(url: String): Boolean {
        if (!url.startsWith(REDIRECT_SCHEME_PREFIX))
            return false

        val activity = activity ?: return true
        activity.startActivity(Intent(activity, OAuth2RedirectActivity::class.java).setData(Uri.parse(url)))
        goBack()
        return true
    }

    companion object {
        /** The start of the redirect address the networks send the user back to */
        const val REDIRECT_SCHEME_PREFIX = "pdk"
    }
}
