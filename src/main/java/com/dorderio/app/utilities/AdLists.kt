package com.dorderio.app.utilities

import androidx.fragment.app.Fragment
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.BuildConfig
import extensions.isFragmentAlive
import f0.FragmentUtils

// What the lists that mix the app's own ads into their items ([OurAdList]) ask.

/**
 * Whether [fragment], a list, may show the app's ads between its items: it is still shown, and the
 * user neither holds premium (or pro) nor works in a company of their own.
 */
fun FragmentUtils.canShowAds(fragment: Fragment): Boolean =
    isFragmentAlive(fragment) && !isPremium && !isCustomCompany

/**
 * Whether the lists offer the upgrade instead of ads now: an offer of a lower price is running
 * for the user ([LimitedOffer.currentOffer]) and they may take it.
 */
fun shouldShowUpsell(): Boolean = LimitedOffer.currentOffer?.canShow(null) == true

/** [message] with who and where it happened, for a report: the user, the company and the app's version. */
fun addUserInfo(message: String): String =
    "$message (user ${userId.ifEmpty { "guest" }}, company $activeCompanyId, ${BuildConfig.FLAVOR} ${BuildConfig.VERSION_NAME})"
