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

val Activity.bBuyCredit: Button get() = findViewById(R.id.bBuyCredit)
val Activity.bCredit: Button get() = findViewById(R.id.bCredit)
val Activity.clPreview: ConstraintLayout get() = findViewById(R.id.clPreview)
val Activity.ivPreview: ImageView get() = findViewById(R.id.ivPreview)
val Activity.llBottomHalf: LinearLayout get() = findViewById(R.id.llBottomHalf)
val Activity.llTopHalf: LinearLayout get() = findViewById(R.id.llTopHalf)
val Activity.llUpgrade: LinearLayout get() = findViewById(R.id.llUpgrade)
val Activity.tvCredit: TextView get() = findViewById(R.id.tvCredit)
val Activity.tvDescription: TextView get() = findViewById(R.id.tvDescription)
val Activity.tvDisclaimer: TextView get() = findViewById(R.id.tvDisclaimer)
val Activity.tvLearnMore: TextView get() = findViewById(R.id.tvLearnMore)
val Activity.tvMessage: TextView get() = findViewById(R.id.tvMessage)
