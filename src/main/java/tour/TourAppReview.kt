package tour

import android.os.Bundle
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.core.fragment.TourPage
import com.dorderio.flyers.R
import common.ScreenId

/**
 * A page of what users say about the app, at the top of the upgrade screen (UpgradeActivity adds
 * three of them): the page's position picks the review it shows.
 */
class TourAppReview : TourPage() {

    override val screen: ScreenId = Screen.TOUR_APP_REVIEW

    override val layoutId: Int
        get() = R.layout.fragment_tour_page

    /** The reviews, one per page */
    private val reviews = intArrayOf(R.string.app_review_1, R.string.app_review_2, R.string.app_review_3)

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        val root = view ?: return
        val review = reviews[page.coerceAtLeast(0) % reviews.size]

        root.findViewById<TextView>(R.id.tvTitle)?.setText(R.string.five_stars)
        root.findViewById<TextView>(R.id.tvMessage)?.setText(review)
    }
}
