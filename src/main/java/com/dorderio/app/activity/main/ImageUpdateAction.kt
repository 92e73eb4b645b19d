/*
 * Runs on an Anko background context to turn a picked Media into a base64 image payload for a
 * SetImageAction. It resizes the photo into a temporary file through EditorUploader, adds
 * base64UploadId to the activity's activeFunctions and refreshes the toolbar and layers. It then
 * encodes and deletes the file and passes a JSON payload to setImage on the UI thread. Any
 * throwable is logged, the id is removed again, and the error is reported. The activity is reached
 * only through the weak reference, so if it is gone at the start, nothing runs.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.utilities.toBase64 as base64StringFromImageFile
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

class ImageUpdateAction(
    private val photo: Media,
    private val base64UploadId: String,
    private val setImage: SetImageAction,
    private val flow: MediaPickingFlow?
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {

    override fun invoke(bg: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            bg.weakRef.get()?.let { activity ->
                val file = EditorUploader.getRightlySizedFile(
                    activity,
                    photo,
                    EditorUploader.PhotoResizingLogic.Base64Thumb,
                    "transient${photo.getPhotoExtension()}"
                )

                // A null or missing resized file only shows a toast; the id is not registered in
                // that case.
                if (file != null && file.exists()) {
                    // Registered before the UI refresh; SetImageAction removes it on its
                    // uploadable path, and the catch block removes it on failure.
                    bg.weakRef.get()?.activeFunctions?.add(base64UploadId)

                    bg.uiThread {
                        it.updateLayersState()
                        it.updateToolbarButtons()
                    }

                    // Encoding runs on the background thread, between the two UI posts, so the
                    // editor is refreshed before the slow step.
                    val base64 = file.base64StringFromImageFile()
                    file.delete()

                    bg.uiThread {
                        setImage(it,
                            okHttpClient.run {
                                // This test matches the one in SetImageAction. The background gets
                                // {"base_64": …}, while elements get {"source": {"base_64": …},
                                // "keep_box_size": true}.
                                if (
                                    flow != MediaPickingFlow.EDITOR_BACKGROUND &&
                                    photo.willReplaceSvgId != "background"
                                ) {
                                    // Elements take the image as their source and keep their box size
                                    JSONObject()
                                        .put(
                                            "source",
                                            JSONObject()
                                                .put("base_64", base64)
                                        )
                                        .put("keep_box_size", true)
                                } else {
                                    JSONObject()
                                        .put("base_64", base64)
                                }
                            }
                        )
                    }
                } else bg.uiThread {
                    it.showContextToastRes(R.string.the_selected_file_seems_to_be_missing)
                }
            }
        } catch (t: Throwable) {
            Logger.logException(Exception("update image with photo failed", t))

            val activity = bg.weakRef.get()
            // True only if the id was still registered. Only then are the editor mode and toolbar
            // restored; the error itself is always reported.
            val requestedFromUi = activity?.activeFunctions?.remove(base64UploadId) == true

            bg.uiThread {
                if (requestedFromUi) {
                    it.updateEditorMode()
                    it.updateToolbarButtons()
                }
                it.reportError(t)
            }
        }
    }
}
