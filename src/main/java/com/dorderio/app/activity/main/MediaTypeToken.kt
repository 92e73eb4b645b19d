/*
 * Gson TypeToken subclass that captures Media as the target type for deserialization.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Media
import com.google.gson.reflect.TypeToken

internal class MediaTypeToken : TypeToken<Media>()
