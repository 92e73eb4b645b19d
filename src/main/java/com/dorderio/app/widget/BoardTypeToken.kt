/*
 * Gson type token that BoardPicker uses to deserialize its SocialTarget argument.
 */
package com.dorderio.app.widget

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.SocialTarget

class BoardTypeToken : TypeToken<SocialTarget>()
