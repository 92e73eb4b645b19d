package com.dorderio.app.activity.main

import com.dorderio.app.utilities.App

// Which networks the post scheduler reaches through an account the user signs in to. On those
// networks an account's row shows the account; on the others the scheduler only reminds the user
// to post, and the row says so.

/**
 * True when the scheduler posts to the user's own profile (or boards) on this network, through the
 * account the user signed in to, which has to be connected again whenever its sign-in ends
 * ([App.canPostToProfile]).
 */
fun App.needsReconnect(): Boolean = canPostToProfile

/**
 * True when the scheduler posts to the pages the user manages on this network, whose page tokens
 * come from the user's sign-in and expire with it ([App.canPostToPages]).
 */
fun App.isExpired(): Boolean = canPostToPages
