/*
 * Captures MutableSet<SocialTarget> so Gson deserializes social targets into a modifiable set.
 */
package com.dorderio.app.activity.main

import com.google.gson.reflect.TypeToken
import com.dorderio.app.model.SocialTarget

class SocialTargetSetTypeTokenB : TypeToken<MutableSet<SocialTarget>>()
