/*
 * Decides whether a limited-time discount offer applies to the signed-in user and opens the
 * matching offer screen. The offer list is stored as JSON in default prefs, and currentOffer picks
 * an entry by the user's repeat count. showIfAvailable waits intervalMs, then sets a flag and
 * posts the offer. isEligibleFor and canShow read per-user prefs (skips, seen screens, last skip
 * time). show checks the calling context and tries scrollable upgrade, then upgrade, then credits,
 * all under the Companion lock.
 */
package com.dorderio.app.model

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import api.ApiResponse
import com.dorderio.app.Dorderio
import com.dorderio.app.SignIn
import com.dorderio.app.activity.CreditOfferActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.UpgradeOfferActivity
import com.dorderio.app.utilities.CreditsIab
import com.dorderio.app.utilities.Iab
import com.dorderio.app.utilities.SubscriptionIab
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isProPlusActive
import com.dorderio.core.base.runDelayed
import com.dorderio.app.utilities.jsonArrayContains
import com.dorderio.core.util.serialized as toJsonString
import com.google.android.gms.common.annotation.KeepName
import com.google.gson.reflect.TypeToken
import common.defaultPrefs
import config.featureFlag
import common.prefBoolean
import common.prefInt
import common.getObject as prefJson
import common.prefLong
import common.remove as removePref
import common.put as setPref
import de.greenrobot.event.EventBus
import com.dorderio.app.model.Offer
import org.jetbrains.anko.intentFor
import org.rm3l.maoni.ui.MaoniActivity

class LimitedOffer(
    @field:KeepName val types: String?,
    @field:KeepName val period: String?,
    @field:KeepName val intervalMs: Long
) : Offer {

    /** The offer's type, for an offer of a single type such as "upgrade" (the same as [types]). */
    val type: String? get() = types

    /**
     * types is a plain string, so membership is a substring test: types
     * "upgradeScrollable,credits" also passes for "upgrade". A reason starting with "Timed offer"
     * needs prefsKeyOfferDiscount already set. A known type is withheld while it was skipped, or
     * the repeat count is non-zero, and the time is still within intervalMs of the last skip.
     * Upgrades are also withheld under Pro Plus, and unknown types are never eligible.
     */
    fun isEligibleFor(type: String, reason: String? = null) = isLoggedIn() &&
            (reason == null || !reason.startsWith("Timed offer") || prefBoolean(getPrefs(), "prefsKeyOfferDiscount")) &&
            isDiscountAllowed && this.types?.contains(type) == true &&
            when (type) {
                "upgrade" ->
                    !(
                            (prefBoolean(getPrefs(), "prefsKeySkippedUpgradeOffer") ||
                                    prefInt(getPrefs(), "prefsKeyLimitedOfferRepeat") != 0) &&
                                    System.currentTimeMillis() <=
                                    prefLong(getPrefs(), "prefsKeyLastSkippedLimitedOffer") + intervalMs
                            ) && !isProPlusActive()

                "upgradeScrollable" ->
                    !(
                            (prefBoolean(getPrefs(), "prefsKeySkippedUpgradeOffer") ||
                                    prefInt(getPrefs(), "prefsKeyLimitedOfferRepeat") != 0) &&
                                    System.currentTimeMillis() <=
                                    prefLong(getPrefs(), "prefsKeyLastSkippedLimitedOffer") + intervalMs
                            ) && !isProPlusActive()

                "credits" ->
                    !(
                            (prefBoolean(getPrefs(), "prefsKeySkippedCreditsOffer") ||
                                    prefInt(getPrefs(), "prefsKeyLimitedOfferRepeat") != 0) &&
                                    System.currentTimeMillis() <=
                                    prefLong(getPrefs(), "prefsKeyLastSkippedLimitedOffer") + intervalMs
                            )

                else ->
                    false
            }

    /**
     * With a reason, types must contain that reason; without one, prefsKeyOfferDiscount must not
     * yet be set. Then one of two paths must hold. The upgrade path needs the upgrade screen seen,
     * the offer not skipped and no Pro Plus. The credits path needs the credit packs screen seen
     * and the offer not skipped. A null reason picks the path from types.
     */
    fun canShow(reason: String?) = isLoggedIn() && isDiscountAllowed && (
            if (reason != null)
                types?.contains(reason) == true
            else
                !prefBoolean(getPrefs(), "prefsKeyOfferDiscount")
            ) && (
            (
                (
                    if (reason != null)
                        reason == "upgrade" || reason == "upgradeScrollable"
                    else
                        types?.contains("upgrade") == true
                    ) && prefBoolean(getPrefs(), "prefsKeySeenUpgradeScreen") &&
                        !prefBoolean(getPrefs(), "prefsKeySkippedUpgradeOffer") && !isProPlusActive()
                )
                || (
                (
                    if (reason != null)
                        reason == "credits"
                    else
                        types?.contains("credits") == true
                    ) && prefBoolean(getPrefs(), "prefsKeySeenCreditPacksScreen") &&
                        !prefBoolean(getPrefs(), "prefsKeySkippedCreditsOffer")
                )
            )

    /**
     * Returns true only when an offer screen was started.
     */
    fun show(context: Context?, reason: String?, requestCode: Int, type: String?): Boolean {
        synchronized(Companion) {
            val userPrefs = getPrefs()

            // Launches only from this app's own classes. It never launches from API response
            // handlers, sign-in or the feedback screen, or from a billing screen once the repeat
            // count is above zero. It also needs featureFlag non-zero or Android 9 or older, a
            // logged-in user, no discount being offered and no active block.
            if (context != null && context.javaClass.name.startsWith("com.dorderio") && context !is ApiResponse<*> && (context !is Iab || prefInt(userPrefs, "prefsKeyLimitedOfferRepeat") <= 0) && context !is SignIn && context !is MaoniActivity && (featureFlag != 0 || Build.VERSION.SDK_INT <= 28) && isLoggedIn() && !prefBoolean(userPrefs, "prefsKeyOfferingDiscount") && (!reason.orEmpty().startsWith("Timed offer") || prefBoolean(userPrefs, "prefsKeyOfferDiscount")) && !prefBoolean(userPrefs, "prefsKeyBlockShowingDiscount")) {
                // The scrollable upgrade screen is tried first and only in the Flyr build; a null
                // type lets each branch in turn take the call.
                if ((type == null || type == "upgradeScrollable") && isDorderioFlyr && types?.contains("upgradeScrollable") == true && isEligibleFor(
                        "upgradeScrollable",
                        reason
                    )
                ) {
                    // Timed offers leave prefsKeyOfferDiscount as is, since they need it set
                    // already; other reasons set it, which makes later canShow(null) calls fail.
                    if (!reason.orEmpty().startsWith("Timed offer"))
                        setPref(userPrefs, "prefsKeyOfferDiscount", true)

                    // Set before launching so a repeated or concurrent call fails the guard above;
                    // the delayed task below clears it.
                    setPref(userPrefs, "prefsKeyBlockShowingDiscount", true)

                    // Closes the subscription screen that raised the offer.
                    if (context is SubscriptionIab)
                        (context as? Activity)?.finish()

                    val argReason = "$reason upgradeScrollable $period"

                    // An Activity gets a result back under requestCode; any other context needs
                    // FLAG_ACTIVITY_NEW_TASK to start an activity.
                    if (context is Activity)
                        context.startActivityForResult(
                            context.intentFor<ScrollableUpgradeOfferActivity>(
                                "argReason" to argReason,
                                "OFFER" to toJsonString()
                            ), requestCode
                        )
                    else
                        context.startActivity(
                            context.intentFor<ScrollableUpgradeOfferActivity>(
                                "argReason" to argReason,
                                "OFFER" to toJsonString()
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )

                    // Clears the block after five seconds under the same lock, reusing the prefs
                    // object read at entry.
                    runDelayed(5000) { synchronized(Companion) { removePref(userPrefs, "prefsKeyBlockShowingDiscount") } }

                    return true
                } else if ((type == null || type == "upgrade") && types?.contains("upgrade") == true && isEligibleFor(
                        "upgrade",
                        reason
                    )
                ) {
                    if (!reason.orEmpty().startsWith("Timed offer"))
                        setPref(userPrefs, "prefsKeyOfferDiscount", true)

                    setPref(userPrefs, "prefsKeyBlockShowingDiscount", true)

                    if (context is SubscriptionIab)
                        (context as? Activity)?.finish()

                    // Example: reason "Export" and period "week" give "Export upgrade week"; a
                    // null reason is written as the text "null".
                    val argReason = "$reason upgrade $period"

                    if (context is Activity)
                        context.startActivityForResult(
                            context.intentFor<UpgradeOfferActivity>(
                                "argReason" to argReason,
                                "OFFER" to toJsonString()
                            ), requestCode
                        )
                    else
                        context.startActivity(
                            context.intentFor<UpgradeOfferActivity>(
                                "argReason" to argReason,
                                "OFFER" to toJsonString()
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )

                    runDelayed(5000) { synchronized(Companion) { removePref(userPrefs, "prefsKeyBlockShowingDiscount") } }

                    return true
                } else if ((type == null || type == "credits") && types?.contains("credits") == true && isEligibleFor(
                        "credits",
                        reason
                    )
                ) {
                    // The credits offer is only shown for specific reasons
                    if (type == "credits" || reason.orEmpty().startsWith("Timed offer") || reason == "Pick premium template" || reason == "Import PDF" || reason.orEmpty().startsWith("Use paid")) {
                        if (!reason.orEmpty().startsWith("Timed offer"))
                            setPref(getPrefs(), "prefsKeyOfferDiscount", true)

                        setPref(userPrefs, "prefsKeyBlockShowingDiscount", true)

                        if (context is CreditsIab)
                            (context as? Activity)?.finish()

                        val argReason = "$reason credits"

                        if (context is Activity)
                            // Unlike the upgrade branches, the credits screen is started without
                            // requestCode, so no result returns to the caller.
                            context.startActivity(
                                context.intentFor<CreditOfferActivity>(
                                    "argReason" to argReason,
                                    "OFFER" to toJsonString()
                                )
                            )
                        else
                            context.startActivity(
                                context.intentFor<CreditOfferActivity>(
                                    "argReason" to argReason,
                                    "OFFER" to toJsonString()
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )

                        runDelayed(5000) { synchronized(Companion) { removePref(userPrefs, "prefsKeyBlockShowingDiscount") } }

                        return true
                    }
                }
            }

            return false
        }
    }

    companion object {

        /**
         * Indexes the stored list by the user's repeat count. With three entries, repeat 0 or 1
         * gives that entry. At repeat 2 the last entry is returned only if its intervalMs is above
         * zero, and repeat 3 then gives null. Otherwise entry 1 is reused for every later repeat.
         * A single entry with intervalMs 0 gives getOrNull(-1), which is null.
         */
        val currentOffer: LimitedOffer?
            get() {
                val repeat = prefInt(getPrefs(), "prefsKeyLimitedOfferRepeat")

                val repeatIntervals: List<LimitedOffer> =
                    prefJson(defaultPrefs(), "limitedOfferRepeatIntervals", RepeatIntervalsToken())

                if (repeatIntervals.isNotEmpty()) {
                    return if (repeat < repeatIntervals.lastIndex || repeatIntervals.last().intervalMs > 0)
                        repeatIntervals.getOrNull(repeat)
                    else
                        repeatIntervals.getOrNull(repeatIntervals.lastIndex - 1)
                }

                return null
            }

        /**
         * Blocked while a discount is being offered and in the isDorderioApp build. Otherwise it
         * is allowed when remote config, its pricing object or its discount_offer array is absent.
         * It is also allowed when the array contains the current flavour, or "dorderioFlyr" if no
         * flavour is set.
         */
        private val isDiscountAllowed
            get() = !prefBoolean(getPrefs(), "prefsKeyOfferingDiscount") && !isDorderioApp &&
                    Dorderio.remoteConfig?.optJSONObject("pricing")?.run {
                        optJSONArray("discount_offer")?.let {
                            jsonArrayContains(it, if (isAppFlavorSet) flavour else "dorderioFlyr")
                        }
                    } != false

        /**
         * Schedules a check after intervalMs when the current offer can show with no reason; the
         * captured user id makes the timer do nothing if another account signed in meanwhile.
         */
        fun showIfAvailable() {
            currentOffer?.let { currentOffer ->
                if (currentOffer.canShow(null)) {
                    val userId = getUserId()

                    runDelayed(currentOffer.intervalMs) {
                        // canShow is checked again because prefs may change during the wait;
                        // setting prefsKeyOfferDiscount makes later canShow(null) false, so this
                        // fires once.
                        if (userId == getUserId() && currentOffer.canShow(null)) {
                            setPref(getPrefs(), "prefsKeyOfferDiscount", true)

                            if (featureFlag > 0) {
                                // Subscribers on the default EventBus receive the offer object
                                // itself.
                                EventBus.getDefault().post(currentOffer)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Subclassed so Gson keeps the List<LimitedOffer> element type when reading the prefs
         * JSON.
         */
        private class RepeatIntervalsToken : TypeToken<List<LimitedOffer>>()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LimitedOffer) return false
        if (other.types != types) return false
        if (other.period != period) return false
        if (other.intervalMs != intervalMs) return false
        return true
    }

    override fun hashCode(): Int {
        // hashCode on a nullable value gives 0 when types or period is null, keeping it consistent
        // with equals above.
        var result = types.hashCode()
        result = 31 * result + period.hashCode()
        result = 31 * result + intervalMs.hashCode()
        return result
    }

    override fun toString(): String = "LimitedOffer(types=$types, period=$period, intervalMs=$intervalMs)"
}
