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

val Fragment.bAdd: Button get() = requireView().findViewById(R.id.bAdd)
val Fragment.bAnimation: Button get() = requireView().findViewById(R.id.bAnimation)
val Fragment.bChangeTemplate: Button get() = requireView().findViewById(R.id.bChangeTemplate)
val Fragment.bDelete: Button get() = requireView().findViewById(R.id.bDelete)
val Fragment.bDuplicate: Button get() = requireView().findViewById(R.id.bDuplicate)
val Fragment.bResize: Button get() = requireView().findViewById(R.id.bResize)
val Fragment.ivPage: ImageView get() = requireView().findViewById(R.id.ivPage)
val Fragment.ivPageOrderUnlocked: ImageView get() = requireView().findViewById(R.id.ivPageOrderUnlocked)
val Fragment.progressMain: ProgressBar get() = requireView().findViewById(R.id.progressMain)
val Fragment.rlCurrentPage: RelativeLayout get() = requireView().findViewById(R.id.rlCurrentPage)
val Fragment.rlPages: RelativeLayout get() = requireView().findViewById(R.id.rlPages)
val Fragment.tvPage: TextView get() = requireView().findViewById(R.id.tvPage)
val Fragment.tvPageFormat: TextView get() = requireView().findViewById(R.id.tvPageFormat)
val Fragment.tvStatus: TextView get() = requireView().findViewById(R.id.tvStatus)
