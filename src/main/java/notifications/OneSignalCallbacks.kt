package notifications

import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.preSignInCountryCode
import com.dorderio.app.utilities.userId
import com.onesignal.OneSignal
import org.json.JSONObject

/**
 * Brings the push service's tags of this device ([OneSignal.getTags] hands them over) in line with the
 * signed-in user, after they signed in or changed their details: who they are, their language and
 * country, and whether they hold pro, by which the pushes are aimed. A tag already right is left
 * alone; signed out, the user's tags are removed.
 */
object OneSignalCallbacks : OneSignal.OSGetTagsHandler {

    override fun tagsAvailable(tags: JSONObject?) {
        val wanted: Map<String, String> = if (isLoggedIn) mapOf(
            "user_id" to userId,
            "language" to languageCode.orEmpty(),
            "country" to preSignInCountryCode.orEmpty(),
            "pro" to if (isPro) "1" else "0"
        ) else mapOf("user_id" to "", "language" to "", "country" to "", "pro" to "")

        for ((key, value) in wanted) {
            if (tags?.optString(key).orEmpty() != value)
                OneSignal.sendTag(key, value)
        }
    }
}
