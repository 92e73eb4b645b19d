package com.dorderio.app.jobs

import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Host
import com.dorderio.app.activity.GoogleFontsActivity
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.utilities.Fonts
import com.dorderio.flyers.R
import com.dorderio.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrandKitTest {
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        server = Host.start()
    }

    @After
    fun stop() = server.stop()

    private fun fontAssets() = synchronized(server.backend.state.lock) { server.backend.state.assets.values.filter { it.type == "font" } }

    /** Opens the Google fonts screen as the editor's font picker does, once the editor has fetched the catalogue; gives its first row. */
    private fun openGoogleFonts(): Pair<GoogleFontsActivity, android.view.View> {
        Fonts.fetchGoogle(app, null)
        Host.settle(2.0)
        val screen = Robolectric.buildActivity(GoogleFontsActivity::class.java).setup().get()
        Host.settle(3.0)
        return screen to screen.findViewById<RecyclerView>(R.id.rv)!!.findViewHolderForAdapterPosition(0)!!.itemView
    }

    /** A paying user adds a Google font to the brand kit and removes it again; a free user's switch opens the upgrade instead. */
    @Test
    fun addAndRemoveGoogleFont() {
        Host.signIn(server, "free@example.com")
        val (freeScreen, freeRow) = openGoogleFonts()
        freeRow.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = true
        Host.settle(1.0)
        assertTrue(shadowOf(freeScreen).nextStartedActivity.component!!.className.contains("Upgrade"))
        assertTrue(fontAssets().isEmpty())

        Host.signIn(server, "paid@example.com", "premium")
        val row = openGoogleFonts().second
        val family = row.findViewById<TextView>(R.id.tvFontFamily)!!.text.toString()
        row.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = true
        Host.settle(3.0)
        assertEquals(family, fontAssets().single().json.getAsJsonObject("data").get("family").asString)

        row.findViewById<CompoundButton>(R.id.sEnabled)!!.isChecked = false
        Host.settle(3.0)
        assertTrue(fontAssets().isEmpty())
    }

    /** The brand-kit set-up walks its steps to the end: the company's details typed on the way are the account's on the server, and the set-up counts as done. */
    @Test
    fun setUpBrandKit() {
        Host.signIn(server, "paid@example.com", "premium")
        val setup = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get()
        Host.settle(2.0)
        val next = setup.findViewById<android.view.View>(R.id.bNext)!!
        next.performClick() // welcome
        Host.settle(2.0)
        setup.findViewById<TextView>(R.id.etCompanyName)!!.text = "Rosa's Bakery"
        setup.findViewById<TextView>(R.id.etPhoneNumber)!!.text = "15550100"
        repeat(2) { // details, library
            next.performClick()
            Host.settle(2.0)
        }
        assertTrue(setup.isFinishing)
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(setup).resultCode)
        val details = server.backend.state.accountByEmail("paid@example.com")!!.details
        assertEquals("Rosa's Bakery", details["company_name"])
        assertEquals("+15550100", details["company_phone_number"])
    }
}
