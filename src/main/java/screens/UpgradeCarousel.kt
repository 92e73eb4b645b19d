package screens

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.Screen
import com.dorderio.app.utilities.upgradeToDefault
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.flyers.R
import common.ScreenId

/**
 * The carousel above the projects lists of users without a plan (MainActivity shows it in its
 * scroll container while the drawer item asks for it): slides of what a plan gives, turning by
 * themselves, and the button that opens the upgrade.
 */
class UpgradeCarousel : ScreenFragment() {

    override val screen: ScreenId = Screen.UPGRADE_CAROUSEL

    /** The carousel lives inside another screen's container, so it has no title of its own */
    override val title: String?
        get() = null

    override val layoutId: Int
        get() = R.layout.fragment_upgrade_carousel

    /** What a plan gives, one slide each */
    private val slides = intArrayOf(
        R.string.get_access_to_1000s_of_premium_templates,
        R.string.unlimited_access_to_over_x_shutterstock_images,
        R.string.upgrade_now_to_unlock_brand_kit,
        R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc,
        R.string.edit_pdfs_and_unlock_all_templates_with_no_limitations
    )

    private val handler = Handler(Looper.getMainLooper())

    private var slidesPager: ViewPager? = null

    /** Moves on to the next slide, then again after [SLIDE_DURATION_MS] */
    private val turn = object : Runnable {
        override fun run() {
            slidesPager?.let { it.setCurrentItem((it.currentItem + 1) % slides.size, true) }
            handler.postDelayed(this, SLIDE_DURATION_MS)
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        val root = view ?: return

        slidesPager = root.findViewById<ViewPager>(R.id.vp)?.apply {
            adapter = SlidesAdapter()
            savedInstanceState?.getInt("page")?.let { currentItem = it }
        }

        root.findViewById<View>(R.id.bUpgrade)?.setOnClickListener {
            activity.upgradeToDefault("Upgrade carousel")
        }
    }

    override fun onUserVisibilityChanged(visible: Boolean) {
        super.onUserVisibilityChanged(visible)
        handler.removeCallbacks(turn)
        if (visible)
            handler.postDelayed(turn, SLIDE_DURATION_MS)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        slidesPager?.let { outState.putInt("page", it.currentItem) }
    }

    override fun clearViews() {
        handler.removeCallbacks(turn)
        slidesPager = null
    }

    /** One text per slide */
    private inner class SlidesAdapter : PagerAdapter() {
        override fun getCount(): Int = slides.size

        override fun isViewFromObject(view: View, item: Any): Boolean = view === item

        override fun instantiateItem(container: ViewGroup, position: Int): Any =
            TextView(container.context).apply {
                setText(slides[position])
                gravity = Gravity.CENTER
                textSize = 18f
                val padding = (16 * resources.displayMetrics.density).toInt()
                setPadding(padding, padding, padding, padding)
                container.addView(this)
            }

        override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
            container.removeView(item as View)
        }
    }

    companion object {
        /** How long a slide shows */
        const val SLIDE_DURATION_MS = 4000L
    }
}
