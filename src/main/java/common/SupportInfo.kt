package common

import config.AppInfo

/** Where users reach support. */
object SupportInfo {

    /** A way to reach support, as the app names it to the user. */
    class Contact(
        /** The address, as the user writes to it. */
        val address: String
    ) {
        /** How the app names the contact in its texts ("Contact s"): the address itself. */
        val displayName: String get() = address
    }

    /** The support address; see [AppInfo.supportEmail]. */
    val contact: Contact get() = Contact(AppInfo.supportEmail)
}
