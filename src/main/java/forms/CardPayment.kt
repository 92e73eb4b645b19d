package forms

import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.StripePayment
import com.dorderio.flyers.R
import com.stripe.android.view.CardMultilineWidget

/**
 * The card payment dialog: the price, the card fields and, for a plan, a discount code field (see
 * [StripePayment]). Its arguments name the product ("argProduct") and why it is bought
 * ("argReason").
 */
class CardPayment : StripePayment() {

    override val positiveButtonText: Int get() = R.string.confirm_and_pay

    /** The card fields, once the dialog's views exist. */
    val cardWidget: CardMultilineWidget? get() = getCachedView(R.id.cardInput) as? CardMultilineWidget

    override fun getDialogTag(): String = DialogScreen.CARD_PAYMENT.name

    override val layoutResource: Int get() = R.layout.dialog_card_payment
}
