/*
 * Predicate that is true only when the object's subscription_plan value equals "workspace".
 */
package com.dorderio.app.utilities

import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import org.json.JSONObject

val IS_WORKSPACE_PLAN = { it: JSONObject -> it.optStringNullWithDefaults("subscription_plan") == "workspace" }
