/*
 * Turns one item of a JSON array into an EditorElement; an item that is not a JSONObject throws
 * ClassCastException.
 */
package com.dorderio.app.model

import android.content.Context
import kotlin.jvm.internal.Lambda
import org.json.JSONObject

class StickerElementsGet1(val context: Context) : Lambda<EditorElement>(1), (Any?)->EditorElement {
  override fun invoke(it: Any?) = EditorElement(it as JSONObject, null, context)
}
