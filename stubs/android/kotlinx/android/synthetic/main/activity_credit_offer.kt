// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_credit_offer.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_credit_offer

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import com.dorderio.flyers.R

val Activity.bBuyCredit get() = findViewById<Button>(R.id.bBuyCredit)
val Activity.bSkip get() = findViewById<Button>(R.id.bSkip)
val Activity.llBottomHalf get() = findViewById<LinearLayout>(R.id.llBottomHalf)
val Activity.progressView get() = findViewById<ProgressBar>(R.id.progressView)
val Activity.sPaymentMethod get() = findViewById<Spinner>(R.id.sPaymentMethod)
val Activity.tvCounter get() = findViewById<TextView>(R.id.tvCounter)
val Activity.tvDescription get() = findViewById<TextView>(R.id.tvDescription)
val Activity.tvOfferHeadline get() = findViewById<TextView>(R.id.tvOfferHeadline)
val Activity.tvPriceDiscounted get() = findViewById<TextView>(R.id.tvPriceDiscounted)
val Activity.tvPriceFull get() = findViewById<TextView>(R.id.tvPriceFull)
val Activity.tvSave get() = findViewById<TextView>(R.id.tvSave)
