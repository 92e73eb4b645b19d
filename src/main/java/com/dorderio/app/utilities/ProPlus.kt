package com.dorderio.app.utilities

/** True while the signed-in user holds Pro Plus: the pro plan, which unlocks everything ([isPro]). */
val isProPlusActive: Boolean
    @JvmName("isProPlusActiveValue") get() = isPro

/** True while the signed-in user holds Pro Plus; see [isProPlusActive]. */
fun isProPlusActive(): Boolean = isProPlusActive

/**
 * True while the signed-in user holds Pro Plus, or holds a plan of the Dorderio app itself
 * ([isDorderioApp]), whose plans unlock everything too.
 */
fun isProPlusOrDorderio(): Boolean = isProPlusActive || isDorderioApp && hasActiveSubscription
