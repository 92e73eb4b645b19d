/*
 * Loads the user's previously uploaded photos page by page from the server and shows them in the
 * shared media picker list. Each JSON record becomes a library Media with a serialized map of size
 * variants. The records are then passed to the base class's replaceMedia on refresh or to
 * appendMedia otherwise. Paging state lives in the shared paginationData object: its nextPageKey
 * is sent as exclusive_start_key, and each response's last_evaluated_key overwrites it.
 * onCreateView registers this picker's list with imagePicker so it can be reused elsewhere.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.paginationData as paging
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.flyers.R
import resources.appBarColor
import extensions.isActive
import org.json.JSONObject
import java.net.URLEncoder
import com.dorderio.app.fragments.create.MediaPickerFragment as MediaPicker

class PlatformPhotoPicker : MediaPicker() {
    override val screen = Screen.PLATFORM_PHOTO_PICKER

    override fun fetchItems(refresh: Boolean) {
        var apiCall = "load/photos/inkive"
        // A refresh ignores the stored key and so requests the first page. The key is URL-encoded
        // as UTF-8 before being appended.
        if (!refresh && paging.nextPageKey != null) apiCall += "?exclusive_start_key=${URLEncoder.encode(paging.nextPageKey, "utf-8")}"
        FirestarterK<JSONObject>(activity, apiCall) {
            // Responses that arrive after the fragment is no longer active are dropped entirely,
            // including the refresh-finished callback.
            if (isActive()) {
                val data = it.content
                if (data != null && data.has("data")) {
                    // A missing last_evaluated_key marks the last page: nextPageKey becomes null
                    // and hasMore becomes false.
                    val lastEvaluatedKey = data.optJSONObject("last_evaluated_key")
                    paging.nextPageKey = lastEvaluatedKey?.toString()
                    paging.hasMore = lastEvaluatedKey != null

                    val array = data.getJSONArray("data")
                    val results = ArrayList<Media>()
                    // optString returns an empty string for an absent field, so records with a
                    // missing or blank thumb_photo are dropped before mapping.
                    val sanitysedArray = (0 until array.length()).map { array.getJSONObject(it) }.filter {
                        // remove invalid images
                        !it.optString("thumb_photo").isBlank()
                    }.map {
                        Media(Media.typeLibrary).apply {
                            // getString and getInt throw JSONException when a field is missing, so
                            // each kept record must carry every size field read below.
                            thumbUrl = it.getString("thumb_photo")
                            url = it.getString("tab_photo")
                            mediaId = it.getString("id")
                            epochDate = it.optLong("create_date")
                            // optInt yields 0 for absent dimensions, which gives a 0x0 size.
                            it.optInt("original_photo_width").let { width ->
                                it.optInt("original_photo_height").let { height ->
                                    size = Size(width.toFloat(), height.toFloat())
                                }
                            }
                            progress = 1f
                            // The variants are stored as one JSON string keyed small, mobile, tab,
                            // web and big, each holding url, width and height. The nested objects
                            // are serialized and reparsed before being put, which produces an
                            // equivalent object.
                            platformPhotoSizes = JSONObject().apply {
                                put("small", JSONObject().apply {
                                    put("url", it.getString("thumb_photo"))
                                    put("width", it.getInt("thumb_photo_width"))
                                    put("height", it.getInt("thumb_photo_height"))
                                })
                                put("mobile", JSONObject(JSONObject().apply {
                                    put("url", it.getString("mobile_photo"))
                                    put("width", it.getInt("mobile_photo_width"))
                                    put("height", it.getInt("mobile_photo_height"))
                                }.toString()))
                                put("tab", JSONObject(JSONObject().apply {
                                    put("url", it.getString("tab_photo"))
                                    put("width", it.getInt("tab_photo_width"))
                                    put("height", it.getInt("tab_photo_height"))
                                }.toString()))
                                put("web", JSONObject(JSONObject().apply {
                                    put("url", it.getString("largeweb_photo"))
                                    put("width", it.getInt("largeweb_photo_width"))
                                    put("height", it.getInt("largeweb_photo_height"))
                                }.toString()))
                                put("big", JSONObject(JSONObject().apply {
                                    put("url", it.getString("original_photo"))
                                    put("width", it.getInt("original_photo_width"))
                                    put("height", it.getInt("original_photo_height"))
                                }.toString()))

                            }.toString()

                        }
                    }

                    // Duplicates within this page are removed by Media's equals, keeping the first
                    // occurrence. Items already in the list are not checked.
                    sanitysedArray.forEach {
                        if (it !in results) results += it
                    }

                    if (refresh)
                        replaceMedia(results)
                    else
                        appendMedia(results)
                }
                // This runs even when the response has no data, so the refresh indicator is always
                // ended for an active fragment.
                onRefreshFinished()
            }
        }
    }

    override val emptyMessageRes = R.string.once_you_upload_some_images_they_will_appear_here_for_later_reuse

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Registration happens after super.onCreateView, which the recyclerView reference depends
        // on.
        imagePicker.imageList.previouslyUploaded.set(recyclerView)
        view?.setBackgroundColor(appBarColor())
    }
}
