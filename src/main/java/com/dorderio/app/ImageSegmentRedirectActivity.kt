/*
 * Opens a shared image as a single-project segment with project selection off. The URI from
 * ImageProvider.fetchImage, or null when nothing was fetched, goes straight to handleUri.
 */
package com.dorderio.app

import com.dorderio.core.util.ImageProvider
import com.dorderio.flyers.R
import analytics.Analytics

class ImageSegmentRedirectActivity : VideoProjectRedirectActivity() {

    override fun isSingleProjectMode() = true

    override fun isProjectSelectionEnabled() = false

    override fun handleFile() {
        Analytics.logEvent("Open image segment in PosterStudio")

        ImageProvider.fetchImage(intent, this, R.string.loading) {
            handleUri(it?.uri)
        }
    }

    override val permissionRationale: Int
        get() = R.string.s_needs_access_to_your_gallery_for_you_to_use_your_images
}
