/*
 * Supplies Gson with the PrintOrder type through a TypeToken subclass.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

class PrintOrderTypeToken : TypeToken<PrintOrder>()
