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
import kotlinx.android.synthetic.ViewLookup

val Fragment.bClose get() = ViewLookup.inFragment<Button>(this, R.id.bClose)
val Fragment.bNext get() = ViewLookup.inFragment<Button>(this, R.id.bNext)
val Fragment.bPrevious get() = ViewLookup.inFragment<Button>(this, R.id.bPrevious)
val Fragment.bRedo get() = ViewLookup.inFragment<Button>(this, R.id.bRedo)
val Fragment.bReplace get() = ViewLookup.inFragment<Button>(this, R.id.bReplace)
val Fragment.bReplaceAll get() = ViewLookup.inFragment<Button>(this, R.id.bReplaceAll)
val Fragment.bSeeAll get() = ViewLookup.inFragment<Button>(this, R.id.bSeeAll)
val Fragment.bSelectAll get() = ViewLookup.inFragment<Button>(this, R.id.bSelectAll)
val Fragment.bSelectAllResults get() = ViewLookup.inFragment<Button>(this, R.id.bSelectAllResults)
val Fragment.bUndo get() = ViewLookup.inFragment<Button>(this, R.id.bUndo)
val Fragment.etReplace get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etReplace)
val Fragment.etSearch get() = ViewLookup.inFragment<TextInputEditText>(this, R.id.etSearch)
val Fragment.ivReplace get() = ViewLookup.inFragment<ImageView>(this, R.id.ivReplace)
val Fragment.llButtons get() = ViewLookup.inFragment<LinearLayout>(this, R.id.llButtons)
val Fragment.tvTitle get() = ViewLookup.inFragment<TextView>(this, R.id.tvTitle)
