/*
 * Gson type token for deserializing JSON into AutomationProgress messages.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.AutomationProgress
import com.google.gson.reflect.TypeToken

class MessageTypeToken : TypeToken<AutomationProgress>()
