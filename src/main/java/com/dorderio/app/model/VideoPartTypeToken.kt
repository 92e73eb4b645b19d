/*
 * Gson type token for VideoPart, which clone uses to read back its JSON.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class VideoPartTypeToken : TypeToken<VideoPart>()
