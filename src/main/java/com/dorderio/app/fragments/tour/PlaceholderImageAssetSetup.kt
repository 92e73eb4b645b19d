/*
 * Lets brand kit screens take an image asset. Tapping an item opens the photo picker, tagged with
 * this screen's picking flow and brand kit context. Events received in onEventMainThread are
 * filtered by that same flow and context, so only this screen's picks reach this code. A picked
 * media is either uploaded through EditorUploader or reposted at once as already uploaded. Either
 * way it ends in handleUploadedMedia, while progressView2 and progressBar show the upload's
 * progress.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.runDelayed
import intents.ActivityStarter
import extensions.lifecycleActivity

abstract class PlaceholderImageAssetSetup<T : BrandKitAsset>(list: List<String>?, vararg monitoredKeys: Pair<String, Int>) : PlaceholderAssetSetup<T>(list, keys = *monitoredKeys) {
    fun onEventMainThread(event: Event) {
        // Element selection is applied to editedKey with no flow or context check, unlike the
        // upload events below.
        when (event.key) {
            "cmdBrandKitElementSelected" -> (event.data as? T)?.let { t ->
                onElementSelected(t, editedKey)
            }
            "cmdPhotoUploadProgressUpdate" -> if (event.pickingFlow == mediaPickingFlow && event.data == brandKitContext) {
                progressView2?.visibility = View.VISIBLE
                // Values of 0 or less are ignored. A value of 40 shows 40 on a determinate bar. A
                // value of 100 sets progress to 100 and switches the bar to indeterminate 10 ms
                // later.
                val n = event.number
                if (n > 0) {
                    if (n == 100) runDelayed(10L) {
                        progressBar?.isIndeterminate = true
                    } else if (progressBar?.isIndeterminate == true)
                        progressBar?.isIndeterminate = false

                    progressBar?.progress = n
                }
            }
            "cmdPhotoUploaded" -> if (event.pickingFlow == mediaPickingFlow && event.data == brandKitContext) {
                progressView2?.visibility = View.GONE
                // The media is asserted non-null, so an uploaded event without media throws.
                handleUploadedMedia(event.media!!)
            }
            "cmdMediaSelected" -> if (event.pickingFlow == mediaPickingFlow && event.data == brandKitContext) {
                progressView2?.visibility = View.VISIBLE
                // The bar stays indeterminate until the first progress event with a positive value
                // arrives.
                progressBar?.isIndeterminate = true

                val media = event.media!!

                // Uploadable media is sent at original size. With no activity, the handler returns
                // without uploading and leaves the progress view shown.
                if (media.isUploadable)
                    EditorUploader(lifecycleActivity ?: return, listOf(media), EditorUploader.PhotoResizingLogic.Original, null, event.pickingFlow!!, brandKitContext).startUploads()
                else {
                    // The check ignores case, so a URL ending in ".SVG" also gets the svg
                    // extension.
                    if (media.url?.endsWith(".svg", true) == true)
                        media.confirmedExtension = "svg"

                    // Reposting with the same context and flow lets the cmdPhotoUploaded branch
                    // finish this media just like a real upload.
                    Event("cmdPhotoUploaded", data = brandKitContext, media = media, pickingFlow = event.pickingFlow).post(0L)
                }
            }
            "cmdPhotoUploadCancelled" -> if (event.pickingFlow == mediaPickingFlow && event.data == brandKitContext) {
                // A cancel only hides the progress view, and no media is handled.
                progressView2?.visibility = View.GONE
            }
        }
    }

    abstract fun handleUploadedMedia(media: Media)

    override fun onViewDestroyed() {}

    override fun onDestroyView() {
        super.onDestroyView()
        onViewDestroyed()
    }

    override fun onItemClick(container: ViewGroup, key: String, item: T?) {
        // The picker receives the flow by name, the context by ordinal and the item's value, which
        // is null when there is no item.
        startActivity(lifecycleActivity?.let {
            ActivityStarter.createIntent(
                it, PhotoPickerActivity::class.java,
                "argMediaPickingFlow" to mediaPickingFlow.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to item?.value
            )
        })
    }

    /**
     * Used together with brandKitContext to match incoming events to this screen.
     */
    abstract val mediaPickingFlow: MediaPickingFlow
    abstract val progressView2: View?
    abstract val progressBar: ProgressBar?
}
