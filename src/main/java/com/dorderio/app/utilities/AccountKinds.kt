@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

/** True when the signed-in user has a business account (the server's `ROLE_BUSINESS` role). */
val isBusinessAccount: Boolean
    get() = "ROLE_BUSINESS" in userRoles

/**
 * True when the company the user works in keeps them from sharing designs: a company of their own
 * whose membership doesn't grant sharing files (`function_share_file`).
 */
val hasSharingRestrictions: Boolean
    get() = isLoggedIn && isCustomCompany && !hasPermission("function_share_file")

/**
 * True when a finished download may go straight on to the app it was meant for (or to this app's
 * own screens): the user's company doesn't restrict sharing ([hasSharingRestrictions]).
 */
val canShareDirectly: Boolean
    get() = !hasSharingRestrictions
