/*
 * Runs on the UI thread with the thumbnail made for a part and opens the image cropper on it. The
 * cropper is seeded with the part's aspect size and its current crop rectangle and has rotation,
 * flipping and output image turned off. When no file was made, a request-processing error is shown
 * instead.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.getCropRect
import com.dorderio.app.model.getAspectHeight
import com.dorderio.app.model.getAspectWidth
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.flyers.R
import com.theartofdev.edmodo.cropper.CropImage
import androidx.core.net.toUri
import resources.getString as stringOf
import java.io.File
import extensions.lifecycleActivity

internal class VideoPartsOnCropFileLambda(
  val onCrop: VideoPartsOnCropLambda,
  val file: File?
) : (VideoParts) -> Unit {
  override fun invoke(vp: VideoParts) {
    // Goes on only when dismissDialog returns true; otherwise the file is dropped and nothing is
    // shown.
    if (vp.dismissDialog()) {
      if (file != null) {
        val builder = CropImage.activity(file.toUri())
        val options = builder.b
        options.allowRotation = false
        options.allowFlipping = false
        options.noOutputImage = true
        builder.b(40, 40)
        builder.setRequestedSize(onCrop.part.getAspectWidth(), onCrop.part.getAspectHeight())
        builder.b.initialCropWindowRectangle = onCrop.part.getCropRect()
        builder.b.cropMenuCropButtonTitle = stringOf(R.string.action_crop)
        vp.lifecycleActivity?.let {
          // The result comes back under request code 203, and nothing starts while the fragment
          // has no activity.
          vp.startActivityForResult(builder.getIntent(it, CropImageActivity::class.java), 203)
        }
      } else {
        // The error is raised on the nullable activity.
        vp.lifecycleActivity.showRequestProcessingError()
      }
    }
  }
}
