@file:JvmName("UsageKt")
@file:JvmMultifileClass

package com.dorderio.app.utilities

/*
 * Account and plan checks under the getter names the Java models and dialogs call through UsageKt.
 */

/** The country of the user's account or the one picked before signing in ([preSignInCountryCode]), or null */
@JvmName("getCountryCode")
fun countryCodeOrNull(): String? = preSignInCountryCode

/** Whether the user has pro access or is a guest ([hasProOrGuest]) */
@JvmName("getHasProOrGuest")
fun hasProOrGuestAccess(): Boolean = hasProOrGuest()
