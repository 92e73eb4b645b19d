package com.dorderio.app.model

import com.google.gson.reflect.TypeToken

/**
 * Gson type of the bundled "country_states.json": country code → (state code → state name or
 * details).
 */
class StatesMapParser : TypeToken<Map<String, Map<String, Any>>>()
