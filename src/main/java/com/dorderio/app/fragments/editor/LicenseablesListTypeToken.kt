/*
 * Gson type token for MutableList<Licenseable>, used to read the cart arguments.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseablesListTypeToken : TypeToken<MutableList<Licenseable>>()
