/*
 * Takes the source JSON built by AddPhotoToCanvas and, on the UI thread, wraps it with the fitted
 * size and position into one parameter object. That object goes to the web view's JavaScript
 * function named by the image asset type key. The call's string result goes to
 * AddPhotoSourceSuccess and its Throwable to AddPhotoSourceFailure, and both remove base64UploadId
 * from activeFunctions. The Boolean returned is that of Anko's uiThread, which is false when the
 * activity has already been collected and nothing runs.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import org.jetbrains.anko.uiThread
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.core.util.nameLowerCase as toKey
import com.dorderio.flyers.R
import o.callJsFunction
import logging.logException as logThrowable
import org.json.JSONObject

internal class AddPhotoToCanvasSource(
  private val outer: AddPhotoToCanvas,
  private val asyncContext: AsyncContext<DesignEditorActivity>,
  private val joSize: JSONObject,
  private val joPosition: JSONObject,
  val base64UploadId: String
) : (JSONObject) -> Boolean {

  override fun invoke(joSource: JSONObject): Boolean =
      asyncContext.uiThread { activity ->
        try {
          // external_resize is true only for online-URL media with null versions whose URL does
          // not contain the excluded host. Such a URL with versions, or any other media type,
          // gives false.
          joSource.put(
              "external_resize",
              when {
                outer.photo.type == Media.typeOnlineUrl && outer.photo.versions == null ->
                  // Online URLs without versions may be resized externally, except photodexia ones
                  outer.photo.url?.contains("photodexia.com/", ignoreCase = true) != true
                else -> false
              }
          )

          val client = okHttpClient
          // keep_box_size is always sent as true.
          val joParams =
              JSONObject()
                  .put("source", joSource)
                  .put("size", joSize)
                  .put("position", joPosition)
                  .put("keep_box_size", true)

          // Only the provider "sstk" adds external_source and external_id (the licenseId); the !!
          // holds because the equality check excludes null.
          if (outer.photo.provider == "sstk") {
            val provider = outer.photo.provider!!
            joParams.put("external_source", provider).put("external_id", outer.photo.licenseId)
          }

          // Without a cached web view no JavaScript call is made, and neither result handler runs.
          val webView = activity.findCachedViewById(R.id.webView) as WebView?
          if (webView != null)
            webView.callJsFunction(
                BrandKitAssetType.IMAGE.toKey(),
                joParams.toString(),
                AddPhotoSourceSuccess(this@AddPhotoToCanvasSource, activity),
                AddPhotoSourceFailure(this@AddPhotoToCanvasSource, activity)
            )
        } catch (t: Throwable) {
          // Errors while building parameters or calling JavaScript are logged with the number 6
          // and passed to reportError.
          logThrowable(6, t)
          activity.reportError(t)
        }
      }
}
