/*
 * Captures the Set<SocialTarget> type so Gson can deserialize social-target sets.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.SocialTarget

class SocialTargetSetTypeTokenC : TypeToken<Set<SocialTarget>>()
