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

/**
 * Each property runs findViewById on every read, unlike the plugin, which keeps found views in a
 * per-activity cache, so repeated reads here search the view tree anew.
 */
val Activity.bAdd get() = findViewById<FrameLayout>(R.id.bAdd)
val Activity.flPullOutWrapper get() = findViewById<FrameLayout>(R.id.flPullOutWrapper)
val Activity.ivElementsL get() = findViewById<AppCompatImageView>(R.id.ivElementsL)
val Activity.ivElementsP get() = findViewById<AppCompatImageView>(R.id.ivElementsP)
val Activity.ivExpandChevron get() = findViewById<AppCompatImageView>(R.id.ivExpandChevron)
val Activity.ivImagesL get() = findViewById<AppCompatImageView>(R.id.ivImagesL)
val Activity.ivImagesP get() = findViewById<AppCompatImageView>(R.id.ivImagesP)
val Activity.ivPagesL get() = findViewById<AppCompatImageView>(R.id.ivPagesL)
val Activity.ivPagesP get() = findViewById<AppCompatImageView>(R.id.ivPagesP)
val Activity.ivTextsL get() = findViewById<AppCompatImageView>(R.id.ivTextsL)
val Activity.ivTextsP get() = findViewById<AppCompatImageView>(R.id.ivTextsP)
val Activity.llEditorOverlay get() = findViewById<LinearLayout>(R.id.llEditorOverlay)
val Activity.nsvExpandFakeScrollView get() = findViewById<NestedScrollView>(R.id.nsvExpandFakeScrollView)
val Activity.rlElementActionsBar get() = findViewById<RelativeLayout>(R.id.rlElementActionsBar)
val Activity.rlPullOutContainer get() = findViewById<RelativeLayout>(R.id.rlPullOutContainer)
val Activity.tvElementsL get() = findViewById<AppCompatTextView>(R.id.tvElementsL)
val Activity.tvElementsP get() = findViewById<AppCompatTextView>(R.id.tvElementsP)
val Activity.tvImagesL get() = findViewById<AppCompatTextView>(R.id.tvImagesL)
val Activity.tvImagesP get() = findViewById<AppCompatTextView>(R.id.tvImagesP)
val Activity.tvPagesL get() = findViewById<AppCompatTextView>(R.id.tvPagesL)
val Activity.tvPagesP get() = findViewById<AppCompatTextView>(R.id.tvPagesP)
val Activity.tvPickerTitle get() = findViewById<AppCompatTextView>(R.id.tvPickerTitle)
val Activity.tvTextsL get() = findViewById<AppCompatTextView>(R.id.tvTextsL)
val Activity.tvTextsP get() = findViewById<AppCompatTextView>(R.id.tvTextsP)
val Activity.vDividerLimitedHeight get() = findViewById<View>(R.id.vDividerLimitedHeight)
/**
 * Like the lines above, these exist only with an Activity receiver, while the plugin's package for
 * a layout also gives the same properties on Fragment.
 */
val Activity.bCancel get() = findViewById<AppCompatImageView>(R.id.bCancel)
val Activity.tvCancel get() = findViewById<AppCompatTextView>(R.id.tvCancel)
val Activity.bAccept get() = findViewById<AppCompatImageView>(R.id.bAccept)
val Activity.tvAccept get() = findViewById<AppCompatTextView>(R.id.tvAccept)
val Activity.bEditorActionSkip get() = findViewById<ImageView>(R.id.bEditorActionSkip)
val Activity.tvEditorActionTitle get() = findViewById<AppCompatTextView>(R.id.tvEditorActionTitle)
val Activity.rlEditorAction get() = findViewById<RelativeLayout>(R.id.rlEditorAction)
val Activity.llEditorBottomBar get() = findViewById<LinearLayout>(R.id.llEditorBottomBar)
val Activity.rlEditorTopBar get() = findViewById<RelativeLayout>(R.id.rlEditorTopBar)
val Activity.llEditorRightBar get() = findViewById<LinearLayout>(R.id.llEditorRightBar)
val Activity.rlEditorLeftBar get() = findViewById<RelativeLayout>(R.id.rlEditorLeftBar)
val Activity.ivEditorActionIcon get() = findViewById<AppCompatImageView>(R.id.ivEditorActionIcon)
val Activity.tvEditorActionDescription get() = findViewById<AppCompatTextView>(R.id.tvEditorActionDescription)
