// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_editor.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_editor

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.widget.NestedScrollView
import com.dorderio.flyers.R

val Activity.bAdd: FrameLayout get() = findViewById(R.id.bAdd)
val Activity.flPullOutWrapper: FrameLayout get() = findViewById(R.id.flPullOutWrapper)
val Activity.ivElementsL: AppCompatImageView get() = findViewById(R.id.ivElementsL)
val Activity.ivElementsP: AppCompatImageView get() = findViewById(R.id.ivElementsP)
val Activity.ivExpandChevron: AppCompatImageView get() = findViewById(R.id.ivExpandChevron)
val Activity.ivImagesL: AppCompatImageView get() = findViewById(R.id.ivImagesL)
val Activity.ivImagesP: AppCompatImageView get() = findViewById(R.id.ivImagesP)
val Activity.ivPagesL: AppCompatImageView get() = findViewById(R.id.ivPagesL)
val Activity.ivPagesP: AppCompatImageView get() = findViewById(R.id.ivPagesP)
val Activity.ivTextsL: AppCompatImageView get() = findViewById(R.id.ivTextsL)
val Activity.ivTextsP: AppCompatImageView get() = findViewById(R.id.ivTextsP)
val Activity.llEditorOverlay: LinearLayout get() = findViewById(R.id.llEditorOverlay)
val Activity.nsvExpandFakeScrollView: NestedScrollView get() = findViewById(R.id.nsvExpandFakeScrollView)
val Activity.rlElementActionsBar: RelativeLayout get() = findViewById(R.id.rlElementActionsBar)
val Activity.rlPullOutContainer: RelativeLayout get() = findViewById(R.id.rlPullOutContainer)
val Activity.tvElementsL: AppCompatTextView get() = findViewById(R.id.tvElementsL)
val Activity.tvElementsP: AppCompatTextView get() = findViewById(R.id.tvElementsP)
val Activity.tvImagesL: AppCompatTextView get() = findViewById(R.id.tvImagesL)
val Activity.tvImagesP: AppCompatTextView get() = findViewById(R.id.tvImagesP)
val Activity.tvPagesL: AppCompatTextView get() = findViewById(R.id.tvPagesL)
val Activity.tvPagesP: AppCompatTextView get() = findViewById(R.id.tvPagesP)
val Activity.tvPickerTitle: AppCompatTextView get() = findViewById(R.id.tvPickerTitle)
val Activity.tvTextsL: AppCompatTextView get() = findViewById(R.id.tvTextsL)
val Activity.tvTextsP: AppCompatTextView get() = findViewById(R.id.tvTextsP)
val Activity.vDividerLimitedHeight: View get() = findViewById(R.id.vDividerLimitedHeight)
val Activity.bCancel: AppCompatImageView get() = findViewById(R.id.bCancel)
val Activity.tvCancel: AppCompatTextView get() = findViewById(R.id.tvCancel)
val Activity.bAccept: AppCompatImageView get() = findViewById(R.id.bAccept)
val Activity.tvAccept: AppCompatTextView get() = findViewById(R.id.tvAccept)
val Activity.bEditorActionSkip: ImageView get() = findViewById(R.id.bEditorActionSkip)
val Activity.tvEditorActionTitle: AppCompatTextView get() = findViewById(R.id.tvEditorActionTitle)
val Activity.rlEditorAction: RelativeLayout get() = findViewById(R.id.rlEditorAction)
val Activity.llEditorBottomBar: LinearLayout get() = findViewById(R.id.llEditorBottomBar)
val Activity.rlEditorTopBar: RelativeLayout get() = findViewById(R.id.rlEditorTopBar)
val Activity.llEditorRightBar: LinearLayout get() = findViewById(R.id.llEditorRightBar)
val Activity.rlEditorLeftBar: RelativeLayout get() = findViewById(R.id.rlEditorLeftBar)
val Activity.ivEditorActionIcon: AppCompatImageView get() = findViewById(R.id.ivEditorActionIcon)
val Activity.tvEditorActionDescription: AppCompatTextView get() = findViewById(R.id.tvEditorActionDescription)
