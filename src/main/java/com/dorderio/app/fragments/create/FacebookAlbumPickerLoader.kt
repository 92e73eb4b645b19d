/*
 * Maps one Graph album object to an AlbumItem built from id, name and cover_photo.picture. Albums
 * without cover_photo give null. A missing id or name makes getString throw JSONException.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.AlbumItem
import org.json.JSONObject

val FacebookAlbumPickerLoader: (JSONObject) -> AlbumItem? = { respElement ->
    if (respElement.has("cover_photo"))
        AlbumItem(
                respElement.getString("id"),
                respElement.getString("name"),
                respElement.getJSONObject("cover_photo").getString("picture")
        )
    else
        null
}
