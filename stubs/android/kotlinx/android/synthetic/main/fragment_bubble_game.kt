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

val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.container: FrameLayout get() = requireView().findViewById(R.id.container)
val Fragment.ivTime: ImageView get() = requireView().findViewById(R.id.ivTime)
val Fragment.sbBubbles: SeekBar get() = requireView().findViewById(R.id.sbBubbles)
val Fragment.tvBubbles: TextView get() = requireView().findViewById(R.id.tvBubbles)
val Fragment.tvHelp: TextView get() = requireView().findViewById(R.id.tvHelp)
val Fragment.tvSeconds: TextView get() = requireView().findViewById(R.id.tvSeconds)
val Fragment.tvTime: TextView get() = requireView().findViewById(R.id.tvTime)
