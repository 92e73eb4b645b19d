/*
 * Drives the print-ordering screens under Robolectric against the server inherited from JobTest,
 * and checks both what the screens show and what the backend state records. Each test signs in and
 * creates a design from a named template through api. It then builds the activities one at a time,
 * feeding each the Intent or extras the previous one recorded, because Robolectric records started
 * activities rather than launching them. Every read of server.backend.state is wrapped in
 * synchronized on its lock.
 */
package com.dorderio.app.jobs

import android.app.DownloadManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Host
import com.dorderio.app.JobTest
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.OrderPrintActivity
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity
import com.dorderio.app.activity.main.OrderPrintPaymentActivity
import com.dorderio.app.fragments.editor.PullOutPrintProof
import com.dorderio.app.model.Project
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.serialized
import com.dorderio.flyers.R
import com.dorderio.standin.orderJson
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import com.stripe.android.view.CardMultilineWidget
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import java.io.File
import java.net.URL

/** Job 32: a user orders prints of a printable design, up to the payment, which the stand-in payment server refuses. */
@RunWith(RobolectricTestRunner::class)
class PrintTest : JobTest() {
    /** Opens the picker of a print option field and taps the choice [value]. */
    private fun pick(activity: FragmentActivity, field: Int, value: String) {
        // The picker is opened by dispatching a touch down and then a touch up at (1, 1), the
        // event pair a tap produces, rather than by calling performClick.
        val view = activity.view<EditText>(field)
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 1f, 1f, 0))
        Host.settle(0.3)
        // last() takes the newest DialogFragment, so a picker left from an earlier pick is not
        // matched; it throws if no dialog fragment is shown.
        val dialog = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().last()
        val list = recycler(dialog.dialog!!.window!!.decorView)!!
        // A row matches when its contentDescription equals value or when its position as text
        // does, so "2" selects the third row. first throws NoSuchElementException when no row
        // matches.
        val index = (0 until list.childCount).first { list.getChildAt(it).contentDescription == value || it.toString() == value }
        list.getChildAt(index).performClick()
        Host.settle(1.5)
    }

    /**
     * Depth-first search that returns the first RecyclerView in the tree, the root included, or
     * null when there is none.
     */
    private fun recycler(view: View): RecyclerView? = view as? RecyclerView
        ?: (view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { recycler(group.getChildAt(it)) } }

    /**
     * Non-null lookup: a missing id throws a NullPointerException here, so the test fails at the
     * lookup rather than later.
     */
    private fun <T : View> FragmentActivity.view(id: Int): T = findViewById<T>(id)!!

    @Test
    fun orderPrints() {
        session = Host.signIn(server, "printer@example.org")
        val company = api("GET", "business/users/me").getLong("company_id")
        // first throws if no template carries this name.
        val template = synchronized(server.backend.state.lock) { server.backend.state.templates.values.first { it.name == "Summer Sale" }.encodedId }
        // The created design JSON is turned into a Project so it can go serialized into the
        // options screen's argProject extra.
        val project = api("POST", "brand/companies/$company/designs", """{"template":"$template"}""").toString().deserialize(object : TypeToken<Project>() {})!!

        // Options: the order starts on the server; the user picks size, paper and finish
        val options = Robolectric.buildActivity(OrderPrintActivity::class.java, Intent(app, OrderPrintActivity::class.java)
            .putExtra("argProject", project.serialized()).putExtra("argPrintPages", intArrayOf(0))).setup().get()
        Host.settle(2.0)
        // single() asserts that opening the options screen created exactly one print order. The
        // same object is checked later for its fields and status.
        val order = synchronized(server.backend.state.lock) { server.backend.state.printOrders.values.single() }
        pick(options, R.id.etPaperSize, "A4")
        pick(options, R.id.etPaperType, "glossy")
        pick(options, R.id.etCoatingType, "gloss")
        options.view<EditText>(R.id.etCopies).requestFocus()
        options.view<View>(R.id.bContinue).performClick()
        // nextStartedActivity pops the Intent Robolectric recorded. The editor is not built in
        // this test; its argPrintOrder extra goes straight to the delivery screen.
        val editor = shadowOf(options).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, editor.component?.className)

        // Delivery (after the editor's print proof): a new address, with a postcode the form refuses empty
        val delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity::class.java, Intent(app, OrderPrintDeliveryActivity::class.java)
            .putExtra("argPrintOrder", editor.getStringExtra("argPrintOrder")).putExtra("argUrlString", server.url + "files/proof.pdf")).setup().get()
        Host.settle(1.5)
        // Last name, street, city and state are filled but the postcode is left empty. Continue
        // must then show the empty-field error and save no address.
        delivery.view<View>(R.id.bEnterFullAddress).performClick()
        delivery.view<EditText>(R.id.etLastName).setText("Lee")
        delivery.view<EditText>(R.id.etAddressLine1).setText("5th Avenue 1")
        delivery.view<EditText>(R.id.etCity).setText("New York")
        delivery.view<EditText>(R.id.etState).setText("NY")
        delivery.view<View>(R.id.bContinue).performClick()
        Host.settle(0.5)
        assertEquals(app.getString(R.string.must_not_be_empty), delivery.view<TextInputLayout>(R.id.tilPostcode).error?.toString())
        assertEquals(0, synchronized(server.backend.state.lock) { server.backend.state.addresses.size })

        delivery.view<EditText>(R.id.etPostcode).setText("10001")
        delivery.view<View>(R.id.bContinue).performClick()
        Host.settle(2.0)
        // Once the address is accepted, two shipping methods are offered; the second Continue
        // keeps the default choice.
        assertEquals(2, delivery.view<RadioGroup>(R.id.rgShippingMethods).childCount)
        delivery.view<View>(R.id.bContinue).performClick()
        Host.settle(0.5)
        val toPayment = shadowOf(delivery).nextStartedActivity
        assertEquals(OrderPrintPaymentActivity::class.java.name, toPayment.component?.className)

        synchronized(server.backend.state.lock) {
            // The order read before the pickers now holds the three picked values, the saved
            // address with its postcode, and a priced total.
            assertEquals(listOf("A4", "glossy", "gloss"), listOf(order.paperSize, order.paperType, order.coatingType))
            val address = server.backend.state.addresses[order.shippingAddressId]!!.json
            assertEquals("10001", address.get("postcode").asString)
            assertNotNull(server.backend.orderJson(order).getAsJsonObject("pricing").get("total"))
        }

        // Payment: the card goes to the payment server, which takes no payment; the app says so and the order stays unconfirmed
        val payment = Robolectric.buildActivity(OrderPrintPaymentActivity::class.java, toPayment).setup().get()
        Host.settle(1.0)
        // A full card is entered into the Stripe widget, expiring 12/2030.
        payment.view<CardMultilineWidget>(R.id.cardInput).apply { setCardNumber("4242424242424242"); setExpiryDate(12, 2030); setCvcCode("123") }
        payment.view<View>(R.id.bOrder).performClick()
        Host.settle(2.0)
        // The refusal appears as a dialog whose message contains the support text. No next
        // activity is started, and the order stays in draft.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.contains(app.getString(R.string.support_at_app_com)))
        assertNull(shadowOf(payment).nextStartedActivity)
        assertEquals("draft", synchronized(server.backend.state.lock) { order.status })
    }

    /** The print check the print options open in the editor: a photo of too few pixels for its place on the printed page is flagged low quality. */
    @Test
    fun printCheckFlagsLowResolutionImage() {
        session = Host.signIn(server, "printer@example.org")
        val template = synchronized(server.backend.state.lock) { server.backend.state.templates.values.first { it.name == "Summer Sale" }.encodedId }
        val design = api("POST", "brand/companies/${api("GET", "business/users/me").getLong("company_id")}/designs", """{"template":"$template"}""")
        // A 60×40 photo over most of the A4 page: about 9 dpi when printed
        server.backend.storeFile("kit/small.png", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray(), "image/png", null)
        val page = design.getJSONArray("pages").getJSONObject(0).getLong("id")
        // Worked example: a width of 0.8 of A4's 210 mm is 168 mm, about 6.6 in, so 60 px gives
        // about 9 dpi. A height of 0.5 of 297 mm is about 5.8 in, so 40 px gives about 7 dpi.
        api("PUT", "business/projects/${design.getString("encoded_id")}/pages/$page",
            """{"content":{"elements":[{"type":"image","url":"${server.url}files/kit/small.png","x":0.1,"y":0.1,"width":0.8,"height":0.5}]}}""")

        val options = Robolectric.buildActivity(OrderPrintActivity::class.java, Intent(app, OrderPrintActivity::class.java)
            .putExtra("argProject", design.toString().deserialize(object : TypeToken<Project>() {})!!.serialized()).putExtra("argPrintPages", intArrayOf(0))).setup().get()
        Host.settle(2.0)
        pick(options, R.id.etPaperSize, "A4")
        pick(options, R.id.etPaperType, "glossy")
        pick(options, R.id.etCoatingType, "gloss")
        options.view<EditText>(R.id.etCopies).requestFocus()
        options.view<View>(R.id.bContinue).performClick()
        val editor = follow(options, DesignEditorActivity::class.java)
        val lowQuality = app.getString(R.string.your_images_are_low_quality_and_will_look_blurry_or_pixelated_when_printed)
        // Up to 20 half-second waits, 10 s in all, are allowed before the assertion below.
        repeat(20) { if (lowQuality !in texts(editor.window.decorView)) Host.settle(0.5) } // the photo is measured in the background
        assertTrue(lowQuality in texts(editor.window.decorView))
    }

    /**
     * A printable two-page business card is ordered from its options on the PROJECTS tab; the editor's print check (images,
     * bleed, proof) has the print-ready PDF of the design made, and the proof's Continue reaches the delivery screen.
     */
    @Test
    fun orderPrintFromProjectOptions() {
        session = Host.signIn(server, "printer@example.org")
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) // the proof is saved to Downloads
        val template = synchronized(server.backend.state.lock) { server.backend.state.templates.values.first { it.name == "Classic Card" }.encodedId }
        api("POST", "brand/companies/${api("GET", "business/users/me").getLong("company_id")}/designs", """{"template":"$template"}""")
        val projects = openProjects()
        val main = projects.requireActivity()
        (0 until projects.recyclerView.childCount).firstNotNullOf { projects.recyclerView.getChildAt(it).findViewById<View>(R.id.ivProjectMore) }.performClick()
        Host.settle(1.0)
        // This is the single ProjectOptions fragment opened by the more button of the first
        // project row that has one.
        val menu = main.supportFragmentManager.fragments.filterIsInstance<ProjectOptions>().single()
        // The menu row is found by the action's index in menu.items, so this relies on the rows
        // being laid out in items order.
        menu.listView.getChildAt(menu.items.indexOf(Action.ORDER_PROFESSIONAL_PRINT)).performClick()
        Host.settle(1.0)
        val options = follow(main, OrderPrintActivity::class.java).also { Host.settle(1.0) }
        pick(options, R.id.etPaperSize, "Business card")
        pick(options, R.id.etPaperType, "glossy")
        pick(options, R.id.etCoatingType, "gloss")
        pick(options, R.id.etSideType, "double")
        options.view<EditText>(R.id.etCopies).requestFocus()
        options.view<View>(R.id.bContinue).performClick()
        val order = synchronized(server.backend.state.lock) { server.backend.state.printOrders.values.single() }

        // The editor's print check: the images and the bleed (mirrored edges) pass, then the proof is rendered and downloaded
        val editing = Robolectric.buildActivity(DesignEditorActivity::class.java, shadowOf(options).nextStartedActivity).setup()
        val editor = editing.get()
        Host.settle(4.0)
        // Accept is pressed twice, once for each of the two checks, with a wait after each press.
        repeat(2) { editor.view<View>(R.id.bAccept).performClick(); Host.settle(1.0) }
        // generateSequence drains recorded service starts until it reaches the
        // DownloadProjectService one. When the queue empties, nextStartedService returns null, the
        // sequence ends, and first throws.
        val render = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == DownloadProjectService::class.java.name }
        // Both pages of the two-page card are requested for rendering.
        assertEquals(listOf(0, 1), render.getIntArrayExtra("pages")?.toList())
        // The service is started with flags 0 and startId 1.
        Robolectric.buildService(DownloadProjectService::class.java, render).create().startCommand(0, 1)
        Host.settle(4.0)
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Scans ids from 0 to requestCount and keeps the highest that has a recorded request,
        // which is the latest enqueued download.
        val id = (0L..downloads.requestCount).last { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id)) // the system download manager's part
        // The test fetches the request's URI itself and writes the bytes to the requested
        // destination, creating its folders first.
        val pdf = File(request.destination.path!!).apply { parentFile!!.mkdirs(); writeBytes(URL(request.uri.toString()).readBytes()) }
        // Setting STATUS_SUCCESSFUL before the broadcast lets the app's completion handling see a
        // finished download.
        request.status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        Host.settle(1.0)
        // The downloaded PDF must have two pages, one for each page in the extra.
        assertEquals(2, Loader.loadPDF(pdf).use { it.numberOfPages })

        // The user looks at the downloaded proof (leaving the editor for it) and comes back, agrees and continues to the delivery screen
        val proof = editor.currentScreen as PullOutPrintProof
        // The lifecycle round trip mimics leaving the app to view the PDF and returning. The proof
        // fragment must still respond afterwards.
        editing.pause().stop().start().resume()
        proof.requireView().findViewById<View>(R.id.llSatisfied).performClick()
        proof.requireView().findViewById<View>(R.id.llTerms).performClick()
        proof.requireView().findViewById<View>(R.id.bContinue).performClick()
        Host.settle(1.0)
        // Takes the last activity recorded by the editor, passing over any starts recorded
        // earlier.
        val delivery = generateSequence { shadowOf(editor).nextStartedActivity }.last()
        assertEquals(OrderPrintDeliveryActivity::class.java.name, delivery.component?.className)
        // The delivery screen receives the downloaded proof's URI, not a server URL.
        assertEquals(request.uri.toString(), delivery.getStringExtra("argUrlString"))
        // Reaching the delivery screen leaves the order in draft.
        assertEquals("draft", synchronized(server.backend.state.lock) { order.status })
    }
}
