// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/fragment_simple_editor.xml: each property finds its view in the fragment's view by id.
package kotlinx.android.synthetic.main.fragment_simple_editor

import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

val Fragment.bClose: Button get() = requireView().findViewById(R.id.bClose)
val Fragment.bNext: Button get() = requireView().findViewById(R.id.bNext)
val Fragment.bPrevious: Button get() = requireView().findViewById(R.id.bPrevious)
val Fragment.bRedo: Button get() = requireView().findViewById(R.id.bRedo)
val Fragment.bReplace: Button get() = requireView().findViewById(R.id.bReplace)
val Fragment.bReplaceAll: Button get() = requireView().findViewById(R.id.bReplaceAll)
val Fragment.bSeeAll: Button get() = requireView().findViewById(R.id.bSeeAll)
val Fragment.bSelectAll: Button get() = requireView().findViewById(R.id.bSelectAll)
val Fragment.bSelectAllResults: Button get() = requireView().findViewById(R.id.bSelectAllResults)
val Fragment.bUndo: Button get() = requireView().findViewById(R.id.bUndo)
val Fragment.etReplace: TextInputEditText get() = requireView().findViewById(R.id.etReplace)
val Fragment.etSearch: TextInputEditText get() = requireView().findViewById(R.id.etSearch)
val Fragment.ivReplace: ImageView get() = requireView().findViewById(R.id.ivReplace)
val Fragment.llButtons: LinearLayout get() = requireView().findViewById(R.id.llButtons)
val Fragment.tvTitle: TextView get() = requireView().findViewById(R.id.tvTitle)
