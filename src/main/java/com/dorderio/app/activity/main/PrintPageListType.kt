/*
 * Subclassing TypeToken captures PrintOrder as a type Gson can read reflectively.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.PrintOrder

private class PrintPageListType : TypeToken<PrintOrder>()
