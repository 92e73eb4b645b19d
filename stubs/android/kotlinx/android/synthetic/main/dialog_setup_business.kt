// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/dialog_setup_business.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.dialog_setup_business

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R

val Fragment.bAgency: Button get() = requireView().findViewById(R.id.bAgency)
val Fragment.bEstablished: Button get() = requireView().findViewById(R.id.bEstablished)
val Fragment.bFreelancer: Button get() = requireView().findViewById(R.id.bFreelancer)
val Fragment.bNew: Button get() = requireView().findViewById(R.id.bNew)
val Fragment.bNotLaunched: Button get() = requireView().findViewById(R.id.bNotLaunched)
val Fragment.cbOther: CheckBox get() = requireView().findViewById(R.id.cbOther)
val Fragment.cvBusinessAge: CardView get() = requireView().findViewById(R.id.cvBusinessAge)
val Fragment.cvBusinessSetup: CardView get() = requireView().findViewById(R.id.cvBusinessSetup)
val Fragment.etOther: EditText get() = requireView().findViewById(R.id.etOther)
val Fragment.flAgency: FrameLayout get() = requireView().findViewById(R.id.flAgency)
val Fragment.flEstablished: FrameLayout get() = requireView().findViewById(R.id.flEstablished)
val Fragment.flFreelancer: FrameLayout get() = requireView().findViewById(R.id.flFreelancer)
val Fragment.flNew: FrameLayout get() = requireView().findViewById(R.id.flNew)
val Fragment.flNotLaunched: FrameLayout get() = requireView().findViewById(R.id.flNotLaunched)
val Fragment.llServices: LinearLayout get() = requireView().findViewById(R.id.llServices)
val Fragment.progressMain: ProgressBar get() = requireView().findViewById(R.id.progressMain)
val Fragment.sEmployees: Spinner get() = requireView().findViewById(R.id.sEmployees)
val Fragment.sIndustry: Spinner get() = requireView().findViewById(R.id.sIndustry)
val Fragment.sRole: Spinner get() = requireView().findViewById(R.id.sRole)
val Fragment.tvMessage: TextView get() = requireView().findViewById(R.id.tvMessage)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
