/*
 * A Gson TypeToken subclass that carries the PrintOrder type for deserialization.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

class GenericTypeToken : TypeToken<PrintOrder>()
