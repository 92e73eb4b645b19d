/*
 * Gson type token for MutableList<Licenseable>, used to store the cart arguments.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseablesTypeToken : TypeToken<MutableList<Licenseable>>()
