// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_scheduled_times.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_scheduled_times

import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bAdd get() = ViewLookup.inFragment<Button>(this, R.id.bAdd)
val Fragment.rv get() = ViewLookup.inFragment<RecyclerView>(this, R.id.rv)
