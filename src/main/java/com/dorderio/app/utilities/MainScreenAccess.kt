@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import com.dorderio.app.activity.main.RegisterActivity
import common.defaultPrefs
import config.AppInfo
import config.ConfigLoader
import f0.openUrl
import org.jetbrains.anko.startActivity

// What the main screen (its tabs, drawer and header) offers the signed-in user, and the places
// its entries lead to. The checks read the roles, plans and company the session stored; nothing
// here unlocks a paid feature.

/** True when the signed-in user is one of the app's ambassadors (the server's `ROLE_AMBASSADOR` role), who make videos. */
val isAmbassador: Boolean
    get() = "ROLE_AMBASSADOR" in userRoles

/** True when the signed-in user said they teach (the server's `ROLE_TEACHER` role). */
val isTeacher: Boolean
    get() = "ROLE_TEACHER" in userRoles

/** True when the school of the signed-in teacher has been checked (the server's `ROLE_TEACHER_VERIFIED` role). */
val isTeacherVerified: Boolean
    get() = "ROLE_TEACHER_VERIFIED" in userRoles

/** True when the signed-in user works in a company of their own (an enterprise account). */
val isEnterpriseUser: Boolean
    get() = isCustomCompany

/** True when the signed-in user holds credits to spend on designs. */
val isCreditUser: Boolean
    get() = isLoggedIn && defaultPrefs().getInt(CREDIT_KEY, 0) > 0

/** True when this app makes PDFs (the PDF app): its home is the user's PDFs. */
val canCreatePdfs: Boolean
    get() = isPdfFlavor

/** True when this app makes designs of its own (every app but the PDF app). */
val canCreateProjects: Boolean
    get() = !isPdfFlavor

/** True while the signed-in user's PDF imports and downloads don't run out: they hold the PDF plan or premium. */
val hasUnlimitedPdfs: Boolean
    get() = hasPdfOrPremiumAccess

/** True while the scheduler is open to the signed-in user; see [hasSchedulerAccess]. */
val isSchedulerUnlocked: Boolean
    get() = hasSchedulerAccess

/** True while the signed-in user may post to social networks on a schedule; see [isSchedulerUnlocked]. */
val canScheduleToSocialMedia: Boolean
    get() = isSchedulerUnlocked

/** True when the main screen shows the notifications button: for a signed-in user, not a guest. */
val canShowNotificationButton: Boolean
    get() = isLoggedIn && !isGuestMode

/** True when the carousel offering the plans stays hidden: the user holds a plan of this app or works in a company of their own. */
val isUpgradeCarouselHidden: Boolean
    get() = hasActiveSubscription || isCustomCompany

/** The page about the plans, its visits counted as coming from the app's [content] (already URL-encoded). */
fun learnMoreUrl(content: String): String =
    AppInfo.upgradeUrl() + "&utm_source=android&utm_medium=app&utm_campaign=learn_more&utm_content=" + content

/** Opens the brand kit web app of the company the user works in. */
fun openCompanyWebsite(activity: Activity) {
    openUrl(activity, ConfigLoader.weBrandUrl + activeCompany.domain)
}

/** Lets a guest make an account: opens the registration, which keeps what they made as a guest. */
fun startGuestInAppRegistrationFlow(activity: Activity) {
    activity.startActivity<RegisterActivity>("REDIRECT_FROM_GUEST_MODE" to true)
}

/** Asks the user which feature they miss; see [showRequestFeatureDialog]. */
fun suggestFeature(activity: Activity) = activity.showRequestFeatureDialog()

/** Loads the providers of stock media and their collections, for the search ([SearchProvidersCallback]). */
fun loadServices(context: Context) = SearchProvidersCallback(context) { }(true)

/**
 * Lets [view] (a logo of any shape) take the size its picture needs within its bounds when
 * [adaptable], keeping the picture's proportions; else the picture is fitted into the view.
 */
fun useAdaptableSize(view: ImageView, adaptable: Boolean) {
    view.adjustViewBounds = adaptable
    view.scaleType = if (adaptable) ImageView.ScaleType.FIT_START else ImageView.ScaleType.FIT_CENTER
}

/**
 * Saves the language (and country) the user chose before their details carried one
 * ("prefsKeyPendingLanguageCode", "prefsKeyPendingCountryCode") to their record; once the server
 * has it, the stored details drop the pending codes, and [onForced] runs. Nothing is sent while
 * no code is pending or no user is signed in.
 */
fun applyPendingLanguageCode(context: Context, onForced: () -> Unit = {}) {
    val languageCode = userPrefs.getString("prefsKeyPendingLanguageCode", null).orEmpty()
    if (languageCode.isEmpty() || !isLoggedIn)
        return

    val countryCode = userPrefs.getString("prefsKeyPendingCountryCode", null)?.ifEmpty { null }
    val details = listOfNotNull("language_code" to languageCode, countryCode?.let { "country_code" to it })
    context.updateUserDetails(*details.toTypedArray(), onSuccess = { onForced() })
}
