package w

import config.AppInfo
import config.ConfigLoader

/** The pages of the site the drawer links to. */
object AppLinks {
    /** The terms of service; see [AppInfo.termsOfService]. */
    val termsUrl: String
        get() = AppInfo.termsOfService()

    /** The privacy policy; see [AppInfo.privacyPolicy]. */
    val privacyUrl: String
        get() = AppInfo.privacyPolicy()

    /** The help centre: the app's own when it has one, else the site's. */
    val helpCenterUrl: String?
        get() = AppInfo.zendeskUrl() ?: ConfigLoader.webUrl + "help/"
}
