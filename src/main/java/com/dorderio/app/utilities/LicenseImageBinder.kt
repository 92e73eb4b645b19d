/*
 * Binds a possibly null bitmap straight into the view holder's image view.
 */
package com.dorderio.app.utilities

import android.graphics.Bitmap

object LicenseImageBinder : (LicensePayment.ViewHolder, Bitmap?) -> Unit {
    override fun invoke(vh: LicensePayment.ViewHolder, bmp: Bitmap?) {
        vh.image.setImageBitmap(bmp)
    }
}
