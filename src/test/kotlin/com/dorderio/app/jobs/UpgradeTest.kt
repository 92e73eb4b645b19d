package com.dorderio.app.jobs

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.ScrollableUpgradeOfferActivity
import com.dorderio.app.activity.AvailableCreditActivity
import com.dorderio.app.activity.CreditPacksActivity
import com.dorderio.app.activity.OpenSourceLicensesActivity
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SettingsActivity
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.isPremium
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import forms.CardPayment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 49 and 50: plans, discount codes and credits, with billing stand-ins that never take a payment. */
@RunWith(RobolectricTestRunner::class)
class UpgradeTest : JobTest() {

    private fun <T : View> View.find(id: Int): T = findViewById<T>(id)!!

    /** Job 49: the plans show the store's prices (by card the server's), a purchase ends unpaid, and a discount code is checked with the server. */
    @Test
    fun upgrade() {
        Host.signIn(server, "buyer@example.org")
        synchronized(server.backend.state.lock) { // the server's card prices, other than the store's
            server.backend.state.prices["month"] = mapOf("USD" to 11.99)
            server.backend.state.prices["year"] = mapOf("USD" to 71.88)
        }
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, Intent(app, UpgradeActivity::class.java)).setup().get()
        settle(1.0)
        assertTrue(upgrade.window.decorView.find<TextView>(R.id.tvBilledMonthly).text.contains("$9.99"))
        assertTrue(upgrade.window.decorView.find<TextView>(R.id.tvBilledAnnually).text.contains("$79.99"))

        // A purchase through the store ends unpaid: the app says so and the user stays free
        upgrade.findViewById<View>(R.id.bUpgradeMonthly)!!.performClick()
        settle(1.0)
        assertEquals(app.getString(R.string.we_could_not_process_your_request_at_this_time),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(isPremium)
        assertTrue(synchronized(server.backend.state.lock) { server.backend.state.accountByEmail("buyer@example.org")!!.plansExpiration.isEmpty() })

        // By card, the plans cost the server's prices, and a discount code is checked with the server: a wrong one is refused, a right one applied
        repeat(20) { if (!androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).contains("annualSubscriptionPrice")) settle(0.5) } // loaded as the screen opened
        upgrade.paymentMethod = PaymentMethod.CARD
        assertTrue(upgrade.window.decorView.find<TextView>(R.id.tvBilledMonthly).text.contains("$11.99"))
        assertTrue(upgrade.window.decorView.find<TextView>(R.id.tvBilledAnnually).text.contains("$5.99")) // 71.88 a year
        upgrade.findViewById<View>(R.id.bUpgradeAnnually)!!.performClick()
        settle(1.0)
        val card = upgrade.supportFragmentManager.fragments.filterIsInstance<CardPayment>().single()
        assertTrue(texts(card.requireView()).contains("Billed annually at $71.88"))
        fun apply(code: String) {
            card.requireView().find<EditText>(R.id.etDiscountCode).setText(code)
            card.requireView().find<View>(R.id.bApplyDiscount).performClick()
            settle(1.0)
        }
        apply("NOPE")
        val codeLayout = generateSequence(card.requireView().find<EditText>(R.id.etDiscountCode).parent) { it.parent }.filterIsInstance<TextInputLayout>().first()
        assertEquals(app.getString(R.string.invalid_discount_code), codeLayout.error?.toString())
        apply("WELCOME")
        assertTrue(card.requireView().find<TextView>(R.id.tvDiscountDescription).text.contains("Your first month free"))
    }

    /** The plans screen's reviews turn every 5 s and start over after the last one: the screen stays open. */
    @Test
    fun reviewsTurnRound() {
        Host.signIn(server, "buyer@example.org")
        val upgrade = Robolectric.buildActivity(UpgradeActivity::class.java, Intent(app, UpgradeActivity::class.java)).setup().get()
        settle(1.0)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(16))
        assertFalse(upgrade.isFinishing)
    }

    /** Job 50: the credit screen shows the server's balance, the packs the store's prices (buying ends unpaid), and a premium template set spends the credit (CreateTest covers a refusal without credit). */
    @Test
    fun credits() {
        Host.signIn(server, "spender@example.org")
        val account = synchronized(server.backend.state.lock) { server.backend.state.accountByEmail("spender@example.org")!!.also { it.credit = 1 } }
        fun creditAndDesigns() = synchronized(server.backend.state.lock) { listOf(account.credit, server.backend.state.designs.values.count { it.ownerId == account.id }) }

        // The drawer's credit button reads the balance from the server and shows it
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        settle(2.0)
        main.findViewById<View>(R.id.bCredit)!!.performClick()
        settle(1.0)
        val balance = follow(main, AvailableCreditActivity::class.java)
        assertEquals("You have 1 credit", balance.window.decorView.find<TextView>(R.id.tvCredit).text.toString())

        // The packs show the store's prices; buying one ends unpaid and the balance stays
        balance.window.decorView.find<View>(R.id.bBuyCredit).performClick()
        val packs = follow(balance, CreditPacksActivity::class.java).window.decorView
        assertEquals(listOf("$4.99", "$7.99", "$19.99"), listOf(R.id.tvProduct1Price, R.id.tvProduct2Price, R.id.tvProduct3Price).map { packs.find<TextView>(it).text.toString() })
        packs.find<View>(R.id.bBuyCredit).performClick()
        settle(1.0)
        assertEquals(listOf(1, 0), creditAndDesigns())

        // Unlocking a premium template set spends the credit on the server, which makes the design the editor opens
        val templates = pickTemplates("Presentation", "px")
        clickRow(templates, "Pro")
        val viewer = follow(templates, ViewerActivity::class.java)
        viewer.window.decorView.find<View>(R.id.bEdit).performClick()
        follow(viewer, AvailableCreditActivity::class.java).window.decorView.find<View>(R.id.bCredit).performClick()
        settle(2.0)
        assertEquals(listOf(0, 1), creditAndDesigns())
        assertEquals(DesignEditorActivity::class.java.name, shadowOf(templates).nextStartedActivity?.component?.className)
    }

    /** An e-mail's discount link opens the limited offer on its own screen, with the store's discounted yearly price and its countdown; buying it ends unpaid. */
    @Test
    fun discountOfferFromLink() {
        Host.signIn(server, "buyer@example.org")
        val link = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://go/upgrade/spring_sale?flow=discount_scrollable"))).setup().get()
        settle(1.0)
        val offer = follow(link, ScrollableUpgradeOfferActivity::class.java)
        val shown = texts(offer.window.decorView)
        assertTrue(shown.toString(), shown.any { it.startsWith("Only $39.99 per year") })
        assertTrue(shown.toString(), shown.any { Regex("[0-4]:[0-5][0-9]").matches(it) })

        offer.findViewById<View>(R.id.bUpgrade)!!.performClick()
        settle(1.0)
        assertEquals(app.getString(R.string.we_could_not_process_your_request_at_this_time),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(isPremium)
    }

    /** The settings' open-source licences list the libraries of this build, each with its author and licence, which a tap shows. */
    @Test
    fun openSourceLicences() {
        Host.signIn(server, "buyer@example.org")
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()
        settle(1.0)
        settings.findPreference(R.string.key_licenses)!!.performClick()
        val licences = follow(settings, OpenSourceLicensesActivity::class.java)
        settle(1.0)
        val shown = texts(licences.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("AndroidX", "The Android Open Source Project · Apache License 2.0", "EventBus", "greenrobot · Apache License 2.0")))
        clickRow(licences, "EventBus")
        assertEquals("Apache License 2.0", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
