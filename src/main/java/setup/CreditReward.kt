package setup

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.DialogScreen
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.flyers.R

/**
 * Tells the user how many credits they just received: the number comes as "item" in the intent of
 * the activity showing it (CreditRewardActivity), or in the dialog's own arguments.
 */
class CreditReward : DialogScreenFragment() {

    /** The credits received. */
    private val credits: Int
        get() = arguments?.getInt("item", 0)?.takeIf { it > 0 }
            ?: activity?.intent?.getIntExtra("item", 0)
            ?: 0

    override fun getDialogTag(): String = DialogScreen.CREDIT_REWARD.name

    override val layoutResource: Int
        get() = R.layout.dialog_credit_reward

    override fun getDialogTitleRes(): Int = R.string.credits

    override fun setUpContent(savedInstanceState: android.os.Bundle?) {
        val view = view ?: return
        view.findViewById<TextView>(R.id.tvCredits)?.text =
            resources.getQuantityString(R.plurals.p_credits, credits, credits)
    }

    override fun configureBuilder(db: AlertDialog.Builder) {
        db.setPositiveButton(android.R.string.ok) { _, _ -> }
    }
}
