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

val Activity.bBuyCredit: Button get() = findViewById(R.id.bBuyCredit)
val Activity.bContext: Button get() = findViewById(R.id.bContext)
val Activity.bOrder: Button get() = findViewById(R.id.bOrder)
val Activity.cardInput: CardMultilineWidget get() = findViewById(R.id.cardInput)
val Activity.etPaymentMethod: TextInputEditText get() = findViewById(R.id.etPaymentMethod)
val Activity.ivImage: ImageView get() = findViewById(R.id.ivImage)
val Activity.llContent: LinearLayout get() = findViewById(R.id.llContent)
val Activity.sv: ScrollView get() = findViewById(R.id.sv)
val Activity.tilPaymentMethod: TextInputLayout get() = findViewById(R.id.tilPaymentMethod)
val Activity.tvAvailableCredits: TextView get() = findViewById(R.id.tvAvailableCredits)
val Activity.tvDescription: TextView get() = findViewById(R.id.tvDescription)
val Activity.tvPrice: TextView get() = findViewById(R.id.tvPrice)
val Activity.tvProductPrice: TextView get() = findViewById(R.id.tvProductPrice)
