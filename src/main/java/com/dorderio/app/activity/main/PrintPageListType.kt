package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import entity.PrintOrder

/**
 * Captures PrintOrder as a runtime Type for Gson deserialization.
 */
private class PrintPageListType : TypeToken<PrintOrder>()
