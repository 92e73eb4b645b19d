package com.dorderio.app.model

import org.json.JSONObject

/**
 * Records in the cached profile of [userId] (Cache.jsonByKey) how the signed-in user follows them
 * now: [followStatus] 3 is following ("follow" "1"), 2 a follow request waiting ("0"), anything
 * else not following (no "follow"). With [clearCache] the cached profile is dropped instead, so
 * that it is fetched again. Gives the updated profile; null when none is cached.
 */
fun updateFollowingStatus(userId: String, followStatus: Int, clearCache: Boolean): JSONObject? {
    if (clearCache) {
        Cache.jsonByKey.remove(userId)
        return null
    }
    val profile = Cache.jsonByKey[userId] ?: return null
    when (followStatus) {
        3 -> profile.put("follow", "1")
        2 -> profile.put("follow", "0")
        else -> profile.remove("follow")
    }
    return profile
}
