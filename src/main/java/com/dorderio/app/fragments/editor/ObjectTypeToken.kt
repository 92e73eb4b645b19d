/*
 * Captures RestrictedTemplate as a Gson TypeToken whose type Gson can use.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.RestrictedTemplate

class ObjectTypeToken : TypeToken<RestrictedTemplate>()
