// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_scheduled_times.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_scheduled_times

import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.flyers.R

val Fragment.bAdd: Button get() = requireView().findViewById(R.id.bAdd)
val Fragment.rv: RecyclerView get() = requireView().findViewById(R.id.rv)
