// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_order_print_delivery.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_order_print_delivery

import android.app.Activity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import com.dorderio.flyers.R

val Activity.bContinue get() = findViewById<Button>(R.id.bContinue)
val Activity.llEstimate get() = findViewById<LinearLayout>(R.id.llEstimate)
val Activity.llShippingPrices get() = findViewById<LinearLayout>(R.id.llShippingPrices)
val Activity.rgShippingMethods get() = findViewById<RadioGroup>(R.id.rgShippingMethods)
val Activity.tvTotal get() = findViewById<TextView>(R.id.tvTotal)
