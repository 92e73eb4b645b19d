// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_credit_packs.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_credit_packs

import android.app.Activity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.dorderio.flyers.R

val Activity.bBuyCredit: Button get() = findViewById(R.id.bBuyCredit)
val Activity.bProduct1: Button get() = findViewById(R.id.bProduct1)
val Activity.bProduct2: Button get() = findViewById(R.id.bProduct2)
val Activity.bProduct3: Button get() = findViewById(R.id.bProduct3)
val Activity.flProduct1: FrameLayout get() = findViewById(R.id.flProduct1)
val Activity.iabRootView: LinearLayout get() = findViewById(R.id.iabRootView)
val Activity.llButtons: LinearLayout get() = findViewById(R.id.llButtons)
val Activity.llContent: LinearLayout get() = findViewById(R.id.llContent)
val Activity.llRoot: LinearLayout get() = findViewById(R.id.llRoot)
val Activity.sPaymentMethod: Spinner get() = findViewById(R.id.sPaymentMethod)
val Activity.tvDescription: TextView get() = findViewById(R.id.tvDescription)
