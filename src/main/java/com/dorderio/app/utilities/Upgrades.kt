@file:JvmName("UpgradesKt")

package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Event

/*
 * The ways into the purchase screens. The screens are named by class name, as upgradeToDefault
 * does, so that opening them needs nothing of theirs.
 */

/** Opens the upgrade screen, telling it what the user wanted ([reason]); see [upgradeToDefault]. */
fun Context?.upgradeTo(reason: String, skipSurvey: Boolean = false, direct: Boolean = false) =
    upgradeToDefault(reason, skipSurvey, direct)

/** Opens the upgrade screen for [context]; see [upgradeToDefault]. */
@JvmName("upgradeToFor")
fun upgradeTo(context: Context?, reason: String, skipSurvey: Boolean = false, direct: Boolean = false) =
    context.upgradeToDefault(reason, skipSurvey, direct)

/** Opens the upgrade screen for [context], to unlock what [reason] names. */
fun goPro(context: Context?, reason: String) = context.upgradeToDefault(reason)

/** Opens the upgrade screen for what this screen offers only to paying users. */
fun Fragment.promptUpgrade() = activity.upgradeToDefault("Unlock ${javaClass.simpleName}")

/**
 * Tells the screens to show what the premium plan unlocks, once the server's roles (just read
 * again) include it. Nothing is unlocked here: without the plan, nothing happens.
 */
fun Context?.upgradeToPremium() {
    if (isPremium) Event("cmdNotifyProUnlocked", PLAN_PREMIUM).post(0L)
}

/** Like [upgradeToPremium], for the pro plan. */
fun Context?.upgradeToPro() {
    if (hasProAccess) Event("cmdNotifyProUnlocked", PLAN_PRO).post(0L)
}

/**
 * Opens the credit packs, telling them why credits are wanted ([reason]) and, when this screen
 * was told how many credits something needs ("argRequiredCredit"), that amount.
 */
fun Context?.buyCreditsTo(reason: String) {
    val context = this ?: return
    analytics.Analytics.logEvent("Buy credits", mapOf("reason" to reason))
    val intent = Intent()
        .setClassName(context, "com.dorderio.app.activity.CreditPacksActivity")
        .putExtra("argReason", reason)
    (context as? Activity)?.intent?.takeIf { it.hasExtra("argRequiredCredit") }?.let {
        intent.putExtra("argRequiredCredit", it.getIntExtra("argRequiredCredit", 0))
    }
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/** Opens the credit packs; see [buyCreditsTo]. */
fun Context?.buyCredits(reason: String) = buyCreditsTo(reason)
