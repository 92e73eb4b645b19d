@file:Suppress("ClassName")

package com.dorderio.app.utilities.test

import android.view.View

/*
 * The test keys of the purchase screens: each key is the content description its view gets, read
 * from the object's place in these objects (for example "creditPacks.button.buy"; see [TestKey]).
 */

/** A test key that can also be set with infix syntax: `key set view`. */
open class ViewTestKey : TestKey() {
    override infix fun set(view: View?) = super.set(view)
}

/** The credit packs screen and the credits offer. */
object creditPacks {
    object dropDown {
        object paymentMethod : ViewTestKey()
    }

    object button {
        object credits5 : ViewTestKey()
        object credits10 : ViewTestKey()
        object credits30 : ViewTestKey()
        object buy : ViewTestKey()
        object retry : ViewTestKey()
        object fix : ViewTestKey()
    }
}

/** The upgrade screen. */
object upgrade {
    object dropDown {
        object paymentMethod : ViewTestKey()
    }

    object button {
        object upgrade : ViewTestKey()
        object upgradeMonthly : ViewTestKey()
        object upgradeYearly : ViewTestKey()
        object seePricing : ViewTestKey()
        object skip : ViewTestKey()
        object retry : ViewTestKey()
    }
}

/** The payment methods dialog (its items are the [com.dorderio.app.model.PaymentMethod]s). */
object paymentMethods {
    object button {
        object payWithGoogle : ViewTestKey()
        object payByCreditCard : ViewTestKey()
    }
}

/** The card payment dialog. */
object cardPayment {
    object button {
        object payByCreditCard : ViewTestKey()
        object help : ViewTestKey()
        object applyDiscountCode : ViewTestKey()
    }

    object textField {
        object discountCode : ViewTestKey()
    }
}

/** The buttons of a dialog. */
object popup {
    object button {
        object ok : ViewTestKey()
        object cancel : ViewTestKey()
    }
}
