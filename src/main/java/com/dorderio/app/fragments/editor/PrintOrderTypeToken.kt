/*
 * Gives Gson the PrintOrder type for reading the serialized order argument.
 */
package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

class PrintOrderTypeToken : TypeToken<PrintOrder>()
