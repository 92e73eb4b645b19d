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

val Activity.bBuyCredit: Button get() = findViewById(R.id.bBuyCredit)
val Activity.bSkip: Button get() = findViewById(R.id.bSkip)
val Activity.llBottomHalf: LinearLayout get() = findViewById(R.id.llBottomHalf)
val Activity.progressView: ProgressBar get() = findViewById(R.id.progressView)
val Activity.sPaymentMethod: Spinner get() = findViewById(R.id.sPaymentMethod)
val Activity.tvCounter: TextView get() = findViewById(R.id.tvCounter)
val Activity.tvDescription: TextView get() = findViewById(R.id.tvDescription)
val Activity.tvOfferHeadline: TextView get() = findViewById(R.id.tvOfferHeadline)
val Activity.tvPriceDiscounted: TextView get() = findViewById(R.id.tvPriceDiscounted)
val Activity.tvPriceFull: TextView get() = findViewById(R.id.tvPriceFull)
val Activity.tvSave: TextView get() = findViewById(R.id.tvSave)
