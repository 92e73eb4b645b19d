package com.dorderio.app.jobs

import android.content.Intent
import android.view.View
import com.dorderio.app.Host
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.isPremium
import com.dorderio.app.utilities.processLoginResponse
import com.dorderio.flyers.R
import com.dorderio.standin.StandInServer
import org.json.JSONObject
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

    /** Registers on the stand-in, signs in and stores the session as the app does. */
    private fun signIn(server: StandInServer, email: String) {
        fun call(path: String, body: String) = JSONObject(String(server.backend.handle("POST", path, null, emptyMap(), body.toByteArray(), server.url).body))
        call("/api/business/users", """{"email":"$email","password":"pw"}""")
        context.processLoginResponse(call("/api/business/users/login", """{"email":"$email","password":"pw"}"""))
    }

    @Test
    fun purchaseEndsUnpaidAndLeavesTheUserFree() {
        val server = Host.start()
        try {
            signIn(server, "buyer@example.org")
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
