/*
 * Gson type token that keeps the generic type List<EditorElement.Source>, which a plain class
 * literal loses to erasure, so element lists can be deserialized.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.google.gson.reflect.TypeToken

class EditorElementListToken : TypeToken<List<EditorElement.Source>>()
