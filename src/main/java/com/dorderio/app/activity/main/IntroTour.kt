/*
 * A tour page that plays a bundled raw video for the current page inside a framed VideoView. The
 * video starts when the page becomes visible to the user, or resumes while visible, and stops when
 * the page is hidden or paused. initContent finds the video view and scales its margins to the
 * frame image's laid out size. On the first page of the Watt app it also replaces the description
 * text. On tablets, a configuration change resets the top and bottom padding and the video block's
 * top margin from dimension resources.
 */
package com.dorderio.app.activity.main

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView

import resources.dimen as getDimen
import resources.resourceId as getIdentifier
import resources.getString as getStringFormatted
import helpers.appPackageName as packageName

import com.dorderio.app.Screen
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.app.utilities.isWattApp
import com.dorderio.core.fragment.TourPage
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.onLaidOutWithFragment
import com.dorderio.flyers.R

import android.net.Uri.parse as parseUri

import logging.logException as logThrowable

class IntroTour : TourPage() {

    private val pageName = "Intro"
    override val screen: Screen
        get() = Screen.TOUR_INTRO

    /**
     * Applies only on landscape phones; in the Dorderio Flyr build, only when an app flavor is
     * also set.
     */
    override val isFallbackEnabled: Boolean
        get() = (!isDorderioFlyr || isAppFlavorSet) && isLandscape && !isTablet

    override val title: String
        get() = pageName

    override val rootView: View
        get() = view?.findViewById(R.id.flBox) ?: super.rootView

    /**
     * Set in initContent; stays null when the view has no VideoView under vv, and then playVideo
     * does nothing.
     */
    var videoView: VideoView? = null

    /**
     * Returns the caught throwable when loading or starting fails, otherwise null, including when
     * there is no video view.
     */
    fun playVideo(): Throwable? {
        val videoView = videoView ?: return null
        return try {
            // Resource name from the lower-cased page name and the one-based page number, so page
            // 0 gives "intro_1".
            val resName = "${pageName.lowerCaseLocaleIndependent()}_${page + 1}"
            val resId = getIdentifier(resName, "raw")
            // Plays the raw resource through an android.resource URI built from the app package
            // and the resource id.
            videoView.setVideoURI(parseUri("android.resource://$packageName/$resId"))
            videoView.start()
            null
        } catch (t: Throwable) {
            logThrowable(6, t)
            t
        }
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        videoView = view?.findViewById<View>(R.id.vv) as? VideoView
        // Each margin is the default margin times the frame's laid out size, divided by the
        // default frame size; multiplying first keeps precision, so width 600 against default
        // width 300 turns a left margin of 10 into 20.
        view?.findViewById<View>(R.id.ivVideoFrame)?.onLaidOutWithFragment(this) { v ->
            val defWidth = getDimen(R.dimen.intro_video_frame_width)
            val defHeight = getDimen(R.dimen.intro_video_frame_height)

            // Scale the video margins to the laid out size of the frame image
            (videoView!!.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(
                v.width * getDimen(R.dimen.intro_video_margin_left) / defWidth,
                v.height * getDimen(R.dimen.intro_video_margin_top) / defHeight,
                v.width * getDimen(R.dimen.intro_video_margin_right) / defWidth,
                v.height * getDimen(R.dimen.intro_video_margin_bottom) / defHeight
            )

            videoView!!.requestLayout()
        }

        // Only the first page of the Watt app hides the divider and sets the description to the
        // free creation text, with the app creation name filled in.
        if (page == 0 && isWattApp) {
            view?.findViewById<View>(R.id.vDivider)?.visibility = View.GONE
            (view?.findViewById<View>(R.id.tvDescription) as? TextView)?.text =
                getStringFormatted(R.string.create_s_for_free, environment.getString(R.string.app_creation_name))
        }
    }

    override fun clearViews() {}

    override fun onDestroyView() {

        super.onDestroyView()
    }

    /**
     * Visible starts the page's video from its resource again; hidden stops playback.
     */
    override fun onUserVisibilityChanged(visible: Boolean) {
        if (visible)
            playVideo()
        else
            videoView?.stopPlayback()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // On tablets only, reapplies the intro top and bottom padding to the root view and the
        // same top margin to the video block.
        if (isTablet) {
            rootView.setPadding(rootView.paddingLeft, getDimen(R.dimen.intro_margin_top), rootView.paddingRight, getDimen(R.dimen.intro_margin_bottom))
            view?.findViewById<View>(R.id.rlVideo)?.let { v ->
                (v.layoutParams as ViewGroup.MarginLayoutParams).topMargin = getDimen(R.dimen.intro_margin_top)
                v.requestLayout()
            }
        }
    }

    override fun onPause() {
        videoView?.stopPlayback()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restarts the video only when the page is currently shown to the user, the same rule
        // onUserVisibilityChanged applies.
        if (userVisible)
            playVideo()
    }
}
