package upgrade

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.fragment.TourPage
import com.dorderio.flyers.R
import common.ScreenId

/**
 * A page of the upgrade tour: one thing a plan gives, picked by the page's position, and the
 * button that opens the upgrade.
 */
class TourUpgrade : TourPage() {

    override val screen: ScreenId = Screen.TOUR_UPGRADE

    override val layoutId: Int
        get() = R.layout.fragment_tour_page

    /** What a plan gives, one per page */
    private val benefits = intArrayOf(
        R.string.get_access_to_1000s_of_premium_templates,
        R.string.unlimited_access_to_over_x_shutterstock_images,
        R.string.upgrade_now_to_unlock_brand_kit,
        R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc
    )

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        val root = view ?: return

        root.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.pro_plus)
        root.findViewById<TextView>(R.id.tvMessage)?.setText(benefits[page.coerceAtLeast(0) % benefits.size])
        root.findViewById<TextView>(R.id.bAction)?.apply {
            setText(R.string.upgrade)
            visibility = View.VISIBLE
            setOnClickListener { activity.upgradeToDefault("Upgrade tour") }
        }
    }
}
