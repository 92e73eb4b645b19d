package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import com.dorderio.app.Host
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.isPremium
import com.dorderio.flyers.R
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Job 49: an upgrade purchase goes to the billing stand-in, which refuses it; the user stays free. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun purchaseEndsUnpaidAndLeavesTheUserFree() {
        val server = Host.start()
        try {
            Host.signIn(server, "buyer@example.org")
            // A purchase attempt goes to the billing stand-in, which refuses it: the user stays free
            val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, Intent(context, UpgradeActivity::class.java)).setup().get()
            Host.settle(1.0)
            upgrade.findViewById<View>(R.id.bUpgradeMonthly)!!.performClick()
            Host.settle(1.0)
            assertFalse(isPremium)
            assertTrue(synchronized(server.backend.state.lock) { server.backend.state.accountByEmail("buyer@example.org")!!.plansExpiration.isEmpty() })
        } finally {
            server.stop()
        }
    }
}
