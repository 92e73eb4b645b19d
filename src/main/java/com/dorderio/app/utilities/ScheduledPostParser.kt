/*
 * Maps one scheduled-post JSON object to a Design holding a single social target, a single date
 * and an optional board, or to null when any step throws. The target is reused from the list
 * passed in when one matches, and otherwise built from the JSON.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.app.model.Design
import com.dorderio.app.model.SocialTarget
import logging.logException
import org.json.JSONObject

class ScheduledPostParser(private val socialTargets: List<SocialTarget>) : (JSONObject) -> Design? {

    /**
     * A missing required key such as id, design_id or schedule_time throws a JSONException, which
     * the catch logs and turns into null.
     */
    override fun invoke(json: JSONObject): Design? = try {
        val id = json.getString("id")
        val designId = json.getLong("design_id")
        val network = json.getString("social_network_type").upperCaseLocaleIndependent()
        val networkId = json.optStringNullWithDefaults("social_network_id") ?: ""
        // The comparison is against "$network $networkId", so network "X" with id "7" looks for "X
        // 7". With no match, App.valueOf throws for a name that is not one of its constants, and
        // the post is dropped.
        val socialTarget = socialTargets.find { it.toString() == "$network $networkId" }
            ?: SocialTarget(
                app = App.valueOf(network),
                ownerId = networkId,
                userName = networkId,
                expired = ""
            )
        val date = DateSerialization.dateFormat.parse(json.getString("schedule_time"))!!
        val additionalData = json.getJSONObject("additional_data")
        // Dimensions are keyed by the design id as text, so design_id 42 reads
        // design_dimensions["42"].
        val additionalDesignData = additionalData.optJSONObject("design_dimensions")?.optJSONObject(designId.toString())
        // Dimensions are only used when both sides are positive
        val dimensions = additionalDesignData?.let {
            Size(
                it.optInt("width"),
                it.optInt("height")
            )
        }?.takeIf { it.width > 0f && it.height > 0f }
        val boardId = additionalData.optStringNullWithDefaults("board_id")
        val board = if (boardId == null) null else Design.DesignItem(
            boardId,
            additionalData.optString("board_name", boardId),
            networkId
        )

        // targets maps the pair (socialTarget, date) to the post id. A posted value of 1 sets
        // posted and 2 sets postedTwice; any other value leaves both false.
        Design(
            targets = hashMapOf(socialTarget to date to id),
            socialTargets = mutableSetOf(socialTarget),
            scheduledDates = mutableSetOf(date),
            boards = if (board != null) mutableSetOf(board) else mutableSetOf(),
            link = additionalData.optString("link"),
            caption = additionalData.optString("caption"),
            text = additionalData.optString("text"),
            lastModifiedAt = json.optLong("modified_at"),
            graphicFullUrl = json.getString("post_image"),
            projectId = json.getString("project_id"),
            id = designId,
            pageSize = dimensions,
            posted = json.optInt("posted") == 1,
            postedTwice = json.optInt("posted") == 2
        )
    } catch (t: Throwable) {
        logException(t)
        null
    }
}
