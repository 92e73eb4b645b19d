/*
 * Subclasses Gson's TypeToken so the VideoProject type is kept at runtime.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoProject
import com.google.gson.reflect.TypeToken

class VideoProjectTypeTokenB : TypeToken<VideoProject>() {
}
