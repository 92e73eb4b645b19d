@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

import com.dorderio.core.util.DateSerialization
import common.getString
import org.json.JSONObject

// What the signed-in user has paid for. The user details the server sends carry
// `plans_expiration`: the end of each plan the user holds, keyed by plan (`pro`, `premium`, the
// app's own plan such as `pdf` or `video`, `scheduler` …). The user-details fetch keeps it in the
// user's preferences; a plan counts while its end lies ahead. A guest and a user without a plan
// hold none, and nothing else unlocks what these checks guard. A caller that names a check
// otherwise imports it under that name (e.g. hasSchedulerAccess as canSchedule, isPro as
// hasUnlimitedCredits).

/** The user-preferences key of the stored `plans_expiration` object. */
const val PLANS_EXPIRATION_KEY = "prefsKeySubscriptionsExpirationJson"

/** The plan that unlocks everything. */
const val PLAN_PRO = "pro"

/** The plan that unlocks the premium templates and features of the design apps. */
const val PLAN_PREMIUM = "premium"

/** The plan that unlocks the PDF tools. */
const val PLAN_PDF = "pdf"

/** The plan that unlocks the video editor. */
const val PLAN_VIDEO = "video"

/** The plan that unlocks posting to social networks on a schedule. */
const val PLAN_SCHEDULER = "scheduler"

/** The plan a free trial runs under while it lasts. */
const val PLAN_TRIAL = "trial"

/** The signed-in user's `plans_expiration` as last stored; empty for a guest or when unreadable. */
private val plansExpiration: JSONObject
    get() {
        val stored = if (isLoggedIn) userPrefs.getString(PLANS_EXPIRATION_KEY) else ""
        return if (stored.isEmpty()) JSONObject() else try {
            JSONObject(stored)
        } catch (e: Exception) {
            JSONObject()
        }
    }

/** The end of [plan] in milliseconds, as the stored `plans_expiration` gives it; 0 when the user doesn't hold it. */
fun planExpiration(plan: String): Long {
    val end = plansExpiration.optString(plan).takeIf { it.isNotEmpty() } ?: return 0L
    return try {
        synchronized(DateSerialization.dateFormat) { DateSerialization.dateFormat.parse(end)?.time } ?: 0L
    } catch (e: Exception) {
        0L
    }
}

/** True while the signed-in user holds [plan]: its end lies ahead. */
fun hasPlan(plan: String): Boolean = planExpiration(plan) > System.currentTimeMillis()

/** True while the signed-in user holds any plan at all. */
private val holdsAnyPlan: Boolean
    get() {
        val plans = plansExpiration
        return plans.keys().asSequence().any { hasPlan(it) }
    }

/** True while the signed-in user holds the pro plan. */
val isPro: Boolean
    @JvmName("isProValue") get() = hasPlan(PLAN_PRO)

/** True while the signed-in user holds the pro plan; see [isPro]. */
fun isPro(): Boolean = isPro

/** True while the signed-in user holds the pro plan, which the pro-only tools (PDF import, print) ask for. */
val hasProAccess: Boolean
    @JvmName("hasProAccessValue") get() = isPro

/** True while the signed-in user holds the pro plan; see [hasProAccess]. */
fun hasProAccess(): Boolean = hasProAccess

/** True while the signed-in user holds the premium plan or the pro plan, which includes it. */
val isPremium: Boolean
    @JvmName("isPremiumValue") get() = isPro || hasPlan(PLAN_PREMIUM)

/** True while the signed-in user holds the premium plan or the pro plan; see [isPremium]. */
fun isPremium(): Boolean = isPremium

/** True while the signed-in user holds a plan of this app: premium, pro, or the app's own plan ([appKey]). */
val hasActiveSubscription: Boolean
    get() = isPremium || appKey.isNotEmpty() && hasPlan(appKey)

/** True while the signed-in user holds a plan of this app; see [hasActiveSubscription]. */
val isSubscribed: Boolean
    @JvmName("isSubscribedValue") get() = hasActiveSubscription

/** True while the signed-in user holds a plan of this app; see [hasActiveSubscription]. */
fun isSubscribed(): Boolean = hasActiveSubscription

/** True while the signed-in user's free trial lasts. */
val hasActiveFreeTrial: Boolean
    get() = hasPlan(PLAN_TRIAL)

/** True unless the signed-in user holds a plan of this app; a guest counts as free. */
val isFreeUser: Boolean
    @JvmName("isFreeUserValue") get() = !hasActiveSubscription

/** True unless the signed-in user holds a plan of this app; see [isFreeUser]. */
fun isFreeUser(): Boolean = isFreeUser

/** True while the signed-in user holds any paid plan, of this app or another. */
val hasAnyPaidFeature: Boolean
    @JvmName("hasAnyPaidFeatureValue") get() = holdsAnyPlan

/** True while the signed-in user holds any paid plan; see [hasAnyPaidFeature]. */
fun hasAnyPaidFeature(): Boolean = hasAnyPaidFeature

/** True while the signed-in user holds the PDF plan, or premium (or pro), which include the PDF tools. */
val hasPdfOrPremiumAccess: Boolean
    @JvmName("hasPdfOrPremiumAccessValue") get() = isPremium || hasPlan(PLAN_PDF)

/** True while the signed-in user holds the PDF plan or premium; see [hasPdfOrPremiumAccess]. */
fun hasPdfOrPremiumAccess(): Boolean = hasPdfOrPremiumAccess

/** True while the signed-in user holds premium (or pro), the PDF plan or the video plan. */
val hasPremiumOrPdfOrVideo: Boolean
    @JvmName("hasPremiumOrPdfOrVideoValue") get() = hasPdfOrPremiumAccess || hasPlan(PLAN_VIDEO)

/** True while the signed-in user holds premium, the PDF plan or the video plan; see [hasPremiumOrPdfOrVideo]. */
fun hasPremiumOrPdfOrVideo(): Boolean = hasPremiumOrPdfOrVideo

/** True while the signed-in user holds the PDF plan of their own. */
val isPdfUnlocked: Boolean
    get() = hasPlan(PLAN_PDF)

/** True while the signed-in user holds the video plan of their own. */
val isVideoUnlocked: Boolean
    get() = hasPlan(PLAN_VIDEO)

/** True while the signed-in user holds this app's own plan ([appKey]). */
val isProUnlockedFlag: Boolean
    get() = appKey.isNotEmpty() && hasPlan(appKey)

/** True in the PDF app while the signed-in user holds the PDF plan or premium: its PDFs show without restrictions or marks. */
val isUnrestrictedPdf: Boolean
    get() = isPdfFlavor && hasPdfOrPremiumAccess

/** True while the signed-in user holds the video plan or premium (or pro): the video tools ("Flyr"). */
val hasFlyrAccess: Boolean
    @JvmName("hasFlyrAccessValue") get() = isPremium || hasPlan(PLAN_VIDEO)

/** True while the signed-in user holds the video plan or premium; see [hasFlyrAccess]. */
fun hasFlyrAccess(): Boolean = hasFlyrAccess

/** True while the signed-in user holds the scheduler plan or pro. */
val hasSchedulerAccess: Boolean
    @JvmName("hasSchedulerAccessValue") get() = isPro || hasPlan(PLAN_SCHEDULER)

/** True while the signed-in user holds the scheduler plan or pro; see [hasSchedulerAccess]. */
fun hasSchedulerAccess(): Boolean = hasSchedulerAccess

/** True while the signed-in user holds a plan of any app (see [hasAnyPaidFeature]): the features shared by all apps open up. */
val hasAnyAppUnlocked: Boolean
    @JvmName("hasAnyAppUnlockedValue") get() = holdsAnyPlan

/** True while the signed-in user holds a plan of any app; see [hasAnyAppUnlocked]. */
fun hasAnyAppUnlocked(): Boolean = hasAnyAppUnlocked

/**
 * True when the brand-kit library is open to the signed-in user: they hold premium (or pro), or
 * they work in a company of their own, whose library the company provides.
 */
val isLibraryUnlocked: Boolean
    @JvmName("isLibraryUnlockedValue") get() = isPremium || isCustomCompany

/** True when the brand-kit library is open to the signed-in user; see [isLibraryUnlocked]. */
fun isLibraryUnlocked(): Boolean = isLibraryUnlocked

/** True when every feature is open to the signed-in user: they hold pro, or work in a company of their own. */
fun hasFullAccess(): Boolean = isPro || isCustomCompany
