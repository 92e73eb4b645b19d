package com.dorderio.app.utilities

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Company
import com.dorderio.dynamic.VideoEditorActivity
import org.jetbrains.anko.intentFor

// What the home screen offers the user, as the company they work in, the app's flavour and the
// plans they hold (utilities/Plans.kt) decide it. A plan check answers no unless a stored plan
// grants it.

/**
 * True when the user works in a company workspace: a company of their own or one of its shared
 * workspaces ([usesCampaigns]), whose home lists the company's templates only.
 */
fun isCompanyWorkspace(): Boolean = usesCampaigns()

/** True when the home screen leaves out the other apps of the maker: only the main app lists them. */
val hideApps: Boolean
    get() = !isMainApp

/** True while the signed-in user holds the pro plan ([isPro]), which the premium collections ask for. */
fun hasProPlan(): Boolean = isPro

/**
 * True when the signed-in user may have designs created automatically from a collection: only the
 * pro plan ([isPro]) unlocks the automation.
 */
fun canAutomate(): Boolean = isLoggedIn && isPro

/**
 * Opens the upgrade screen for what [reason] names; with [proPlan] only the pro plan unlocks it, so
 * the screen opens straight on its purchase (see [upgradeToDefault]).
 */
fun Context?.offerUpgrade(reason: String, proPlan: Boolean = false) =
    upgradeToDefault(reason, requirePlus = proPlan)

/**
 * True when the collections (campaigns) of [company] can be browsed: the signed-in user works in
 * a company other than the app's own, whose collections are the company's campaigns.
 */
fun canBrowseCampaigns(company: Company): Boolean = isLoggedIn && company.id != defaultCompanyId

/** True when a search may also run over the marketplace's images ([canUseMarketplace]). */
fun canSearchImages(): Boolean = canUseMarketplace()

/** An intent that opens the video editor with [params] (for example the project to open, "argProjectId"). */
fun Fragment.videoEditorIntent(vararg params: Pair<String, Any?>): Intent =
    requireContext().intentFor<VideoEditorActivity>(*params)
