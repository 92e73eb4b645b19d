// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_crop_image.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_crop_image

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import com.theartofdev.edmodo.cropper.CropImageView
import com.dorderio.flyers.R

val Activity.b16to9: Button get() = findViewById(R.id.b16to9)
val Activity.b3to4: Button get() = findViewById(R.id.b3to4)
val Activity.b4to3: Button get() = findViewById(R.id.b4to3)
val Activity.b9to16: Button get() = findViewById(R.id.b9to16)
val Activity.bDone: Button get() = findViewById(R.id.bDone)
val Activity.bFreeSelection: Button get() = findViewById(R.id.bFreeSelection)
val Activity.bSquare: Button get() = findViewById(R.id.bSquare)
val Activity.cropImageView: CropImageView get() = findViewById(R.id.cropImageView)
val Activity.etAspectX: EditText get() = findViewById(R.id.etAspectX)
val Activity.etAspectY: EditText get() = findViewById(R.id.etAspectY)
val Activity.rlAspectRatioControls: RelativeLayout get() = findViewById(R.id.rlAspectRatioControls)
