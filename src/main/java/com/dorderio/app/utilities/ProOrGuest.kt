package com.dorderio.app.utilities

/**
 * True for a user with pro access ([hasProAccess]) or a guest ([isGuestMode]): both get the full
 * pickers, a guest being asked to sign in once they use what they picked.
 */
fun hasProOrGuest(): Boolean = hasProAccess || isGuestMode
