// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_available_credit.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_available_credit

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorderio.flyers.R

val Activity.bBuyCredit get() = findViewById<Button>(R.id.bBuyCredit)
val Activity.bCredit get() = findViewById<Button>(R.id.bCredit)
val Activity.clPreview get() = findViewById<ConstraintLayout>(R.id.clPreview)
val Activity.ivPreview get() = findViewById<ImageView>(R.id.ivPreview)
val Activity.llBottomHalf get() = findViewById<LinearLayout>(R.id.llBottomHalf)
val Activity.llTopHalf get() = findViewById<LinearLayout>(R.id.llTopHalf)
val Activity.llUpgrade get() = findViewById<LinearLayout>(R.id.llUpgrade)
val Activity.tvCredit get() = findViewById<TextView>(R.id.tvCredit)
val Activity.tvDescription get() = findViewById<TextView>(R.id.tvDescription)
val Activity.tvDisclaimer get() = findViewById<TextView>(R.id.tvDisclaimer)
val Activity.tvLearnMore get() = findViewById<TextView>(R.id.tvLearnMore)
val Activity.tvMessage get() = findViewById<TextView>(R.id.tvMessage)
