package com.dorderio.app.fragments.editor

import com.google.gson.reflect.TypeToken
import entities.PrintOrder

/**
 * Keeps the generic type so the saved PrintOrder JSON can be deserialized.
 */
class PrintOrderTypeToken : TypeToken<PrintOrder>()
