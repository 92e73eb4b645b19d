// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_schedule_post.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_schedule_post

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.dorderio.flyers.R

/**
 * Each read runs findViewById again, unlike the plugin, which caches found views per activity; the
 * plugin also declares these names on Fragment, while this stub covers only Activity.
 */
val Activity.bApply get() = findViewById<FloatingActionButton>(R.id.bApply)
val Activity.bClearCaption get() = findViewById<Button>(R.id.bClearCaption)
val Activity.bDuplicate get() = findViewById<FloatingActionButton>(R.id.bDuplicate)
val Activity.bSubmit get() = findViewById<FloatingActionButton>(R.id.bSubmit)
val Activity.clPreview get() = findViewById<ConstraintLayout>(R.id.clPreview)
val Activity.container get() = findViewById<FrameLayout>(R.id.container)
val Activity.etBoard get() = findViewById<TextInputEditText>(R.id.etBoard)
val Activity.etCaption get() = findViewById<TextInputEditText>(R.id.etCaption)
val Activity.etLink get() = findViewById<TextInputEditText>(R.id.etLink)
val Activity.etText get() = findViewById<TextInputEditText>(R.id.etText)
val Activity.ivDesign get() = findViewById<ImageView>(R.id.ivDesign)
val Activity.ivPost get() = findViewById<ImageView>(R.id.ivPost)
val Activity.llBoardNetworks get() = findViewById<LinearLayout>(R.id.llBoardNetworks)
val Activity.llCaptionNetworks get() = findViewById<LinearLayout>(R.id.llCaptionNetworks)
val Activity.llFailure get() = findViewById<LinearLayout>(R.id.llFailure)
val Activity.llMultipleBoards get() = findViewById<LinearLayout>(R.id.llMultipleBoards)
val Activity.llSuccess get() = findViewById<LinearLayout>(R.id.llSuccess)
val Activity.rlCaption get() = findViewById<RelativeLayout>(R.id.rlCaption)
val Activity.sv get() = findViewById<ScrollView>(R.id.sv)
val Activity.tvCharactersLeft get() = findViewById<TextView>(R.id.tvCharactersLeft)
val Activity.tvMessage get() = findViewById<TextView>(R.id.tvMessage)
val Activity.tvTime get() = findViewById<TextView>(R.id.tvTime)
val Activity.vDividerCaption get() = findViewById<View>(R.id.vDividerCaption)
val Activity.vDividerLink get() = findViewById<View>(R.id.vDividerLink)
