/*
 * Gson type token that captures the generic type Set<String>.
 */
package com.dorderio.app.fragments.create

import com.google.gson.reflect.TypeToken

internal class StringSetTypeToken : TypeToken<Set<String>>()
