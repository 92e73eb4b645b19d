package com.dorderio.app

import android.view.View
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.dorderio.flyers.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Android's start: the manifest's Application, then its launcher, the landing page; the first-run tour. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Test
    fun launcherShowsTheLandingPageAndRecordsTheFirstRun() {
        // Host.start must come before any activity is built, because it points the app's
        // environment-override preference at this server.
        val server = Host.start()
        try {
            val context = RuntimeEnvironment.getApplication()
            assertTrue(context is Dorderio)
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
            assertEquals(LandingActivity::class.java.name, launch.component!!.className)
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The default is true when the key is absent, so this holds on a fresh install, and
            // the later assertFalse shows the landing page wrote false.
            assertTrue(prefs.getBoolean("first_run", true))

            val activity = Robolectric.buildActivity(LandingActivity::class.java, launch).setup().get()
            // Runs the main looper for about a second, so that the landing page's background work
            // lands before its views are checked.
            Host.settle()

            for (id in listOf(R.id.etEmail, R.id.bAuthenticateEmail, R.id.bLoginGoogle, R.id.bLoginFacebook, R.id.ivAppLogo, R.id.bContinueAsGuest))
                assertEquals(View.VISIBLE, activity.findViewById<View>(id)!!.visibility)
            assertFalse(prefs.getBoolean("first_run", true))
        } finally {
            server.stop()
        }
    }

    @Test
    fun introOpensItsTour() {
        val server = Host.start()
        try {
            val activity = Robolectric.buildActivity(IntroActivity::class.java).setup().get()
            Host.settle()
            val pager = activity.findViewById<ViewPager>(R.id.vp)!!
            // Only a count above one is checked, so the test keeps passing however many tour pages
            // there are, as long as there are at least two.
            assertTrue(pager.adapter!!.count > 1)
            assertEquals(0, pager.currentItem)
        } finally {
            server.stop()
        }
    }
}
