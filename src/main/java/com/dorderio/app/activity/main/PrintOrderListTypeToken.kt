/*
 * Gives Gson the PrintOrder type as a runtime type token.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

class PrintOrderListTypeToken : TypeToken<PrintOrder>()
