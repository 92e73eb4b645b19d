package billing

import logging.logDebug

/**
 * What follows the store's consumption of a credit purchase, once the server granted its credit:
 * nothing is left to do but note it; the purchase can be bought again.
 */
object ConsumeCallback : () -> Unit {
    override fun invoke() {
        logDebug("IAB credit purchase consumed")
    }
}
