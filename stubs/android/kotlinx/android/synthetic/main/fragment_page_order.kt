// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_page_order.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_page_order

import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bAdd get() = ViewLookup.inFragment<Button>(this, R.id.bAdd)
val Fragment.bAnimation get() = ViewLookup.inFragment<Button>(this, R.id.bAnimation)
val Fragment.bChangeTemplate get() = ViewLookup.inFragment<Button>(this, R.id.bChangeTemplate)
val Fragment.bDelete get() = ViewLookup.inFragment<Button>(this, R.id.bDelete)
val Fragment.bDuplicate get() = ViewLookup.inFragment<Button>(this, R.id.bDuplicate)
val Fragment.bResize get() = ViewLookup.inFragment<Button>(this, R.id.bResize)
val Fragment.ivPage get() = ViewLookup.inFragment<ImageView>(this, R.id.ivPage)
val Fragment.ivPageOrderUnlocked get() = ViewLookup.inFragment<ImageView>(this, R.id.ivPageOrderUnlocked)
val Fragment.progressMain get() = ViewLookup.inFragment<ProgressBar>(this, R.id.progressMain)
val Fragment.rlCurrentPage get() = ViewLookup.inFragment<RelativeLayout>(this, R.id.rlCurrentPage)
val Fragment.rlPages get() = ViewLookup.inFragment<RelativeLayout>(this, R.id.rlPages)
val Fragment.tvPage get() = ViewLookup.inFragment<TextView>(this, R.id.tvPage)
val Fragment.tvPageFormat get() = ViewLookup.inFragment<TextView>(this, R.id.tvPageFormat)
val Fragment.tvStatus get() = ViewLookup.inFragment<TextView>(this, R.id.tvStatus)
