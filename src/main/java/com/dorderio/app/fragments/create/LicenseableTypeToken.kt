/*
 * Gson TypeToken capturing Licenseable, used to read argLicenseable.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Licenseable
import com.google.gson.reflect.TypeToken

class LicenseableTypeToken : TypeToken<Licenseable>()
