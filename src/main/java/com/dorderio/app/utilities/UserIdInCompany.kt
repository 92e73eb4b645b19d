package com.dorderio.app.utilities

/**
 * The signed-in user's id as the companies' memberships name it (the `user.id` of a membership):
 * the account id, or -1 while nobody is signed in, which matches no member.
 */
fun getUserIdInCompany(): Long = userId.toLongOrNull() ?: -1L
