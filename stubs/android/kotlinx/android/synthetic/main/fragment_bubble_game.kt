// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_bubble_game.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_bubble_game

import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.flyers.R
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
val Fragment.container get() = ViewLookup.inFragment<FrameLayout>(this, R.id.container)
val Fragment.ivTime get() = ViewLookup.inFragment<ImageView>(this, R.id.ivTime)
val Fragment.sbBubbles get() = ViewLookup.inFragment<SeekBar>(this, R.id.sbBubbles)
val Fragment.tvBubbles get() = ViewLookup.inFragment<TextView>(this, R.id.tvBubbles)
val Fragment.tvHelp get() = ViewLookup.inFragment<TextView>(this, R.id.tvHelp)
val Fragment.tvSeconds get() = ViewLookup.inFragment<TextView>(this, R.id.tvSeconds)
val Fragment.tvTime get() = ViewLookup.inFragment<TextView>(this, R.id.tvTime)
