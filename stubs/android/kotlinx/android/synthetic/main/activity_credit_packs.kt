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

val Activity.bBuyCredit get() = findViewById<Button>(R.id.bBuyCredit)
val Activity.bProduct1 get() = findViewById<Button>(R.id.bProduct1)
val Activity.bProduct2 get() = findViewById<Button>(R.id.bProduct2)
val Activity.bProduct3 get() = findViewById<Button>(R.id.bProduct3)
val Activity.flProduct1 get() = findViewById<FrameLayout>(R.id.flProduct1)
val Activity.iabRootView get() = findViewById<LinearLayout>(R.id.iabRootView)
val Activity.llButtons get() = findViewById<LinearLayout>(R.id.llButtons)
val Activity.llContent get() = findViewById<LinearLayout>(R.id.llContent)
val Activity.llRoot get() = findViewById<LinearLayout>(R.id.llRoot)
val Activity.sPaymentMethod get() = findViewById<Spinner>(R.id.sPaymentMethod)
val Activity.tvDescription get() = findViewById<TextView>(R.id.tvDescription)
