// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_create.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_create

import android.widget.Button
import androidx.fragment.app.Fragment
import com.dorderio.core.view.LimitedViewPager
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bRefresh get() = ViewLookup.inFragment<Button>(this, R.id.bRefresh)
val Fragment.vp get() = ViewLookup.inFragment<LimitedViewPager>(this, R.id.vp)
