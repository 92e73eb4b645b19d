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

val Activity.bApply: FloatingActionButton get() = findViewById(R.id.bApply)
val Activity.bClearCaption: Button get() = findViewById(R.id.bClearCaption)
val Activity.bDuplicate: FloatingActionButton get() = findViewById(R.id.bDuplicate)
val Activity.bSubmit: FloatingActionButton get() = findViewById(R.id.bSubmit)
val Activity.clPreview: ConstraintLayout get() = findViewById(R.id.clPreview)
val Activity.container: FrameLayout get() = findViewById(R.id.container)
val Activity.etBoard: TextInputEditText get() = findViewById(R.id.etBoard)
val Activity.etCaption: TextInputEditText get() = findViewById(R.id.etCaption)
val Activity.etLink: TextInputEditText get() = findViewById(R.id.etLink)
val Activity.etText: TextInputEditText get() = findViewById(R.id.etText)
val Activity.ivDesign: ImageView get() = findViewById(R.id.ivDesign)
val Activity.ivPost: ImageView get() = findViewById(R.id.ivPost)
val Activity.llBoardNetworks: LinearLayout get() = findViewById(R.id.llBoardNetworks)
val Activity.llCaptionNetworks: LinearLayout get() = findViewById(R.id.llCaptionNetworks)
val Activity.llFailure: LinearLayout get() = findViewById(R.id.llFailure)
val Activity.llMultipleBoards: LinearLayout get() = findViewById(R.id.llMultipleBoards)
val Activity.llSuccess: LinearLayout get() = findViewById(R.id.llSuccess)
val Activity.rlCaption: RelativeLayout get() = findViewById(R.id.rlCaption)
val Activity.sv: ScrollView get() = findViewById(R.id.sv)
val Activity.tvCharactersLeft: TextView get() = findViewById(R.id.tvCharactersLeft)
val Activity.tvMessage: TextView get() = findViewById(R.id.tvMessage)
val Activity.tvTime: TextView get() = findViewById(R.id.tvTime)
val Activity.vDividerCaption: View get() = findViewById(R.id.vDividerCaption)
val Activity.vDividerLink: View get() = findViewById(R.id.vDividerLink)
