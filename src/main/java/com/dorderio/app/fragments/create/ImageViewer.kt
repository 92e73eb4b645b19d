/*
 * Displays one image in a dialog, scaled with its aspect ratio kept to fit the screen size, and
 * closes when the preview area is tapped. A thumbnail is loaded first into ivImage, and
 * loadLargerVersion is handed to intoWithTagCallback so that the larger image can follow into the
 * same view. Target sizes come from the Licenseable argument or a serialized blank size. When no
 * positive size is known, the bitmap is fetched first so that its own dimensions can be used.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.Gravity
import resources.appContext
import resources.displaySize
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.calcAspectFitSize
import com.dorderio.app.utilities.createBitmapDrawableWithoutColor
import com.dorderio.app.utilities.urlToThumb as reformatUploadedUrl
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.fetchOn as fetch
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.intoWithTagCallback
import com.dorderio.core.util.loadAsap
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.failure as withFailureDrawable
import com.dorderio.core.util.withPlaceholder
import com.dorderio.flyers.R
import com.squareup.picasso.NetworkPolicy
import kotlinx.android.synthetic.main.dialog_image_viewer.*
import extensions.lifecycleActivity

class ImageViewer : DialogScreenFragment() {
    override val screenTitle = "Image Viewer"
    override val layoutResource: Int get() = R.layout.dialog_image_viewer

    override fun onCreateView(savedInstanceState: Bundle?) {
        flPreview.setOnClickListener {
            dismiss()
        }

        // Either a Licenseable under argLicenseable or the plain argPreviewUrl, argUrlString and
        // argPreviewBlankSize arguments feed every fallback below.
        val licenseable = arguments?.getDeserialized("argLicenseable", LicenseableTypeToken())
        val screenPoint = appContext.displaySize(false, null)
        val screenSize = Size(screenPoint.x, screenPoint.y)

        // previewLoaded picks the failure image for the larger load: it keeps the thumbnail
        // already in ivImage if that arrived, and otherwise uses a blank drawable of the target
        // size.
        val loadLargerVersion: ImageViewer.(Boolean) -> Unit = { previewLoaded ->
            licenseable?.getBestLargeVersion().let { largestVersion ->
                val size = largestVersion?.size ?: licenseable?.thumbSize
                val adjustedSize = size?.calcAspectFitSize(screenSize)
                // URL order is the best large version, then the licenseable URL rewritten with
                // /tab/, then the argUrlString argument.
                val url = largestVersion?.url ?: licenseable?.url?.reformatUploadedUrl("/tab/") ?: arguments?.getString("argUrlString")

                // A missing or non-positive size cannot drive resizeTo, so in that case the
                // dimensions are learned from the fetched bitmap instead.
                if (adjustedSize != null && adjustedSize.width > 0 && adjustedSize.height > 0) {
                    val activity = lifecycleActivity
                    if (activity != null) {
                        // If ivImage is gone, the return@let skips the load.
                        loadAsap(url)
                            .withFailureDrawable(if (previewLoaded) ivImage?.drawable else activity.createBitmapDrawableWithoutColor(adjustedSize), true)
                            .resizeTo(adjustedSize.width, adjustedSize.height)
                            .centerCrop(Gravity.TOP or Gravity.START)
                            .into(ivImage ?: return@let)
                    }
                } else {
                    // For a licenseable, a 1000x800 bitmap is landscape, so its height becomes
                    // 800*4/5 = 640, and 1000x640 is then fitted to the screen; the integer
                    // division truncates.
                    loadAsap(url).fetch(this) { b ->
                        if (b != null) lifecycleActivity?.let { activity ->
                            // Licenseable previews lose a fifth of their longer side
                            val adjustedSize = (if (licenseable != null)
                                (if (b.height > b.width)
                                    Size(b.width * 4 / 5, b.height)
                                else
                                    Size(b.width, b.height * 4 / 5)
                                ) else
                                Size(b.width, b.height)
                            ).calcAspectFitSize(screenSize)

                            loadAsap(url)
                                .withFailureDrawable(if (previewLoaded) ivImage?.drawable else activity.createBitmapDrawableWithoutColor(adjustedSize), true)
                                .resizeTo(adjustedSize.width, adjustedSize.height)
                                .centerCrop(Gravity.TOP or Gravity.START)
                                .into(ivImage ?: return@let)
                        }
                    }
                }
            }
        }

        // This is the blank size shown while the thumbnail loads; the Licenseable thumbSize wins
        // over the serialized argPreviewBlankSize.
        val preloadedSize = licenseable?.thumbSize ?: arguments?.getDeserialized("argPreviewBlankSize", SizeTypeToken())
        val adjustedThumbSize = preloadedSize?.calcAspectFitSize(screenSize)

        // Thumb URL order is thumbUrl, then the best thumb version for this device type, then
        // argPreviewUrl.
        val thumbUrl = (licenseable?.thumbUrl ?: licenseable?.getBestThumbVersion(isTablet)?.url) ?: arguments?.getString("argPreviewUrl")

        if (adjustedThumbSize != null && adjustedThumbSize.width > 0 && adjustedThumbSize.height > 0)
            loadAsap(thumbUrl)
                .withPlaceholder(requireActivity().createBitmapDrawableWithoutColor(adjustedThumbSize))
                .resizeTo(adjustedThumbSize.width, adjustedThumbSize.height)
                .centerCrop(Gravity.TOP or Gravity.START)
                .intoWithTagCallback(ivImage, this, loadLargerVersion)
        else
            loadAsap(thumbUrl).fetch(this) { b ->
                if (b != null)
                    // A null bitmap skips straight to loadLargerVersion(false), so no preview is
                    // counted as shown.
                    lifecycleActivity?.let { activity ->
                        val adjustedSize = (if (licenseable != null)
                            (if (b.height > b.width)
                                Size(b.width * 4 / 5, b.height)
                            else
                                Size(b.width, b.height * 4 / 5)
                                ) else
                            Size(b.width, b.height)
                        ).calcAspectFitSize(screenSize)

                        // OFFLINE keeps this second request for the same URL off the network, so
                        // it can only be served from the cache.
                        loadAsap(thumbUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .withPlaceholder(activity.createBitmapDrawableWithoutColor(adjustedSize))
                            .resizeTo(adjustedSize.width, adjustedSize.height)
                            .centerCrop(Gravity.TOP or Gravity.START)
                            .intoWithTagCallback(ivImage ?: return@let, this, loadLargerVersion)
                    }
                else
                    loadLargerVersion(false)
            }
    }
}
