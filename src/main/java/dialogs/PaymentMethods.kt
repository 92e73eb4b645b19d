package dialogs

import android.view.View
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.core.fragment.FileSourceDialog
import com.dorderio.flyers.R

/**
 * The choice of how to pay. The screen that opens it passes its hash code as "item"; the chosen
 * method goes back to it as a "cmdExecuteAction" event with that number and the method as data.
 * With "argGooglePay" (a card payment through Stripe) the methods are card and Google Pay,
 * otherwise the store and card.
 */
class PaymentMethods : FileSourceDialog<PaymentMethod>() {

    override fun getDialogTag(): String = DialogScreen.PAYMENT_METHODS.name

    override val title: String get() = "Payment methods"

    override fun getDialogTitleRes(): Int = R.string.payment

    override val initialItems: List<PaymentMethod> get() =
        if (arguments?.getBoolean("argGooglePay") == true) listOf(PaymentMethod.CARD, PaymentMethod.GOOGLE_PAY)
        else listOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)

    override fun getIconTint(position: Int, item: com.dorderio.core.fragment.FileSourceItem): Int =
        if (item == PaymentMethod.CARD) R.attr.iconActive else 0

    override fun onItemClick(v: View, position: Int) {
        val method = items.getOrNull(position) ?: return
        Event("cmdExecuteAction", method).apply {
            number = (arguments?.getLong("item") ?: 0L).toInt()
        }.post(0L)
        dismiss()
    }
}
