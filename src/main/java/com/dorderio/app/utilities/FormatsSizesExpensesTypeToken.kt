/*
 * Gson TypeToken subclass that captures the CachedAccount type.
 */
package com.dorderio.app.utilities

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.CachedAccount

class FormatsSizesExpensesTypeToken : TypeToken<CachedAccount>()
