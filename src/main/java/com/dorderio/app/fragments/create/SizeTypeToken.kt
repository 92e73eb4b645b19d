/*
 * Gson TypeToken capturing Size, used to read argPreviewBlankSize.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.model.Size
import com.google.gson.reflect.TypeToken

class SizeTypeToken : TypeToken<Size>()
