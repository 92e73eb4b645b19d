package tracking

/** A screen that follows how the purchases made on it end, for its own tracking. */
interface PurchaseListener {

    /** The user left the store's purchase flow without buying. */
    fun onPurchaseCancelled()

    /** The store refused the purchase. */
    fun onPurchaseFailed()

    /** The purchase went through and the server granted it ([success]), or it ended without that. */
    fun onPurchaseFinished(success: Boolean)
}
