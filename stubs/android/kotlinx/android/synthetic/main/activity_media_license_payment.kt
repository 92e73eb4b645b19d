// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_media_license_payment.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_media_license_payment

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.stripe.android.view.CardMultilineWidget
import com.dorderio.flyers.R

/**
 * Every read searches the view tree again through findViewById, unlike the plugin, which caches
 * found views per activity and also serves Fragment receivers.
 */
val Activity.bBuyCredit get() = findViewById<Button>(R.id.bBuyCredit)
val Activity.bContext get() = findViewById<Button>(R.id.bContext)
val Activity.bOrder get() = findViewById<Button>(R.id.bOrder)
val Activity.cardInput get() = findViewById<CardMultilineWidget>(R.id.cardInput)
val Activity.etPaymentMethod get() = findViewById<TextInputEditText>(R.id.etPaymentMethod)
val Activity.ivImage get() = findViewById<ImageView>(R.id.ivImage)
val Activity.llContent get() = findViewById<LinearLayout>(R.id.llContent)
val Activity.sv get() = findViewById<ScrollView>(R.id.sv)
val Activity.tilPaymentMethod get() = findViewById<TextInputLayout>(R.id.tilPaymentMethod)
val Activity.tvAvailableCredits get() = findViewById<TextView>(R.id.tvAvailableCredits)
val Activity.tvDescription get() = findViewById<TextView>(R.id.tvDescription)
val Activity.tvPrice get() = findViewById<TextView>(R.id.tvPrice)
val Activity.tvProductPrice get() = findViewById<TextView>(R.id.tvProductPrice)
