/*
 * Reloads the image at url into a view holder, sized from a bitmap that is already loaded. The
 * longer side is kept, the shorter side is cut to four fifths, and the result is center-cropped
 * toward the top start corner.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap
import android.view.Gravity
import androidx.core.view.GravityCompat
import com.dorderio.app.model.Size
import com.dorderio.core.util.fetchOn as fetch
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.resizeTo

class LicenseImageUrlBinder(private val url: String) : (LicensePayment.ViewHolder, Bitmap?) -> Unit {
    override fun invoke(vh: LicensePayment.ViewHolder, bmp: Bitmap?) {
        // Integer math runs before the conversion: a 300x500 bitmap gives Size(240, 500), and a
        // 500x300 one gives Size(500, 240).
        val size = bmp?.run {
            if (height > width)
                Size((width * 4 / 5).toFloat(), height.toFloat())
            else
                Size(width.toFloat(), (height * 4 / 5).toFloat())
        }

        // With no bitmap there is no size, so nothing is fetched and the view is left as it is.
        if (size != null)
            loadAsap(url).resizeTo(size.width, size.height).centerCrop(Gravity.TOP or GravityCompat.START).fetch(vh) {
                image.setImageBitmap(it)
            }
    }
}
