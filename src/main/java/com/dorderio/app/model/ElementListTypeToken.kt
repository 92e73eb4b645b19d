/*
 * Gson type token that keeps the generic List<Licenseable.LicenseableVersion> type.
 */
package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

class ElementListTypeToken : TypeToken<List<Licenseable.LicenseableVersion>>()
