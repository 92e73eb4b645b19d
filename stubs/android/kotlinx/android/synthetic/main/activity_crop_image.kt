// Stands in for the view properties that the Kotlin Android Extensions plugin generates for
// layout/activity_crop_image.xml: each property finds its view in the activity by id.
package kotlinx.android.synthetic.main.activity_crop_image

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import com.theartofdev.edmodo.cropper.CropImageView
import com.dorderio.flyers.R

val Activity.b16to9 get() = findViewById<Button>(R.id.b16to9)
val Activity.b3to4 get() = findViewById<Button>(R.id.b3to4)
val Activity.b4to3 get() = findViewById<Button>(R.id.b4to3)
val Activity.b9to16 get() = findViewById<Button>(R.id.b9to16)
val Activity.bDone get() = findViewById<Button>(R.id.bDone)
val Activity.bFreeSelection get() = findViewById<Button>(R.id.bFreeSelection)
val Activity.bSquare get() = findViewById<Button>(R.id.bSquare)
val Activity.cropImageView get() = findViewById<CropImageView>(R.id.cropImageView)
val Activity.etAspectX get() = findViewById<EditText>(R.id.etAspectX)
val Activity.etAspectY get() = findViewById<EditText>(R.id.etAspectY)
val Activity.rlAspectRatioControls get() = findViewById<RelativeLayout>(R.id.rlAspectRatioControls)
