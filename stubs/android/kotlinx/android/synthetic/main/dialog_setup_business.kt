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
import kotlinx.android.synthetic.ViewLookup

val Fragment.bAgency get() = ViewLookup.inFragment<Button>(this, R.id.bAgency)
val Fragment.bEstablished get() = ViewLookup.inFragment<Button>(this, R.id.bEstablished)
val Fragment.bFreelancer get() = ViewLookup.inFragment<Button>(this, R.id.bFreelancer)
val Fragment.bNew get() = ViewLookup.inFragment<Button>(this, R.id.bNew)
val Fragment.bNotLaunched get() = ViewLookup.inFragment<Button>(this, R.id.bNotLaunched)
val Fragment.cbOther get() = ViewLookup.inFragment<CheckBox>(this, R.id.cbOther)
val Fragment.cvBusinessAge get() = ViewLookup.inFragment<CardView>(this, R.id.cvBusinessAge)
val Fragment.cvBusinessSetup get() = ViewLookup.inFragment<CardView>(this, R.id.cvBusinessSetup)
val Fragment.etOther get() = ViewLookup.inFragment<EditText>(this, R.id.etOther)
val Fragment.flAgency get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flAgency)
val Fragment.flEstablished get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flEstablished)
val Fragment.flFreelancer get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flFreelancer)
val Fragment.flNew get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flNew)
val Fragment.flNotLaunched get() = ViewLookup.inFragment<FrameLayout>(this, R.id.flNotLaunched)
val Fragment.llServices get() = ViewLookup.inFragment<LinearLayout>(this, R.id.llServices)
val Fragment.progressMain get() = ViewLookup.inFragment<ProgressBar>(this, R.id.progressMain)
val Fragment.sEmployees get() = ViewLookup.inFragment<Spinner>(this, R.id.sEmployees)
val Fragment.sIndustry get() = ViewLookup.inFragment<Spinner>(this, R.id.sIndustry)
val Fragment.sRole get() = ViewLookup.inFragment<Spinner>(this, R.id.sRole)
val Fragment.tvMessage get() = ViewLookup.inFragment<TextView>(this, R.id.tvMessage)
val Fragment.tvTitle get() = ViewLookup.inFragment<TextView>(this, R.id.tvTitle)
