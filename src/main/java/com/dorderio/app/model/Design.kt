package com.dorderio.app.model

import com.dorderio.core.base.gson
import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * A scheduled social post: one page of a design ([id], the page id) posted to some social targets
 * at some times, with the text, caption, link and Pinterest boards that go with it. The scheduler
 * stores one post per target and time; [postIds] holds the post id of each.
 */
class Design(
    /** The post id of each (target, time) pair. */
    targets: Map<Pair<SocialTarget, Date>, String> = emptyMap(),
    @SerializedName("social_targets") val socialTargets: MutableSet<SocialTarget> = mutableSetOf(),
    @SerializedName("scheduled_dates") val scheduledDates: MutableSet<Date> = mutableSetOf(),
    @SerializedName("boards") val boards: MutableSet<DesignItem> = mutableSetOf(),
    @SerializedName("link") val link: String = "",
    @SerializedName("caption") val caption: String = "",
    @SerializedName("text") val text: String = "",
    /** When the post was last changed, in seconds since 1970. */
    @SerializedName("modified_at") val lastModifiedAt: Long = 0L,
    /** The posted image. */
    @SerializedName("post_image") val graphicFullUrl: String = "",
    /** The encoded id of the design. */
    @SerializedName("project_id") val projectId: String = "",
    /** The id of the posted page. */
    @SerializedName("design_id") val id: Long = 0L,
    @SerializedName("design_dimensions") val pageSize: Size? = null,
    @SerializedName("posted") val posted: Boolean = false,
    /** Marks a post the scheduler tried and failed to publish ("posted": 2). */
    @SerializedName("failed") val postedTwice: Boolean = false,
    /**
     * The post id of each post, keyed by its target, time and id: posting now gives several posts
     * of a target the same time.
     */
    @SerializedName("targets") val postIds: Map<Triple<SocialTarget, Date, String>, String> =
        targets.entries.associate { (key, id) -> Triple(key.first, key.second, id) to id }
) {
    /** The social targets the post goes to. */
    val targets: Set<SocialTarget> get() = socialTargets

    fun socialTargets(): MutableSet<SocialTarget> = socialTargets

    val designId: Long get() = id

    val pageId: Long get() = id

    val isPosted: Boolean get() = posted

    val isPublished: Boolean get() = posted

    val isFailed: Boolean get() = postedTwice

    val scheduleDates: Set<Date> get() = scheduledDates

    /** The scheduled dates, earliest first. */
    val dates: List<Date> get() = scheduledDates.sorted()

    /** The scheduled times, earliest first. */
    val times: List<Date> get() = dates

    val timestamp: Long get() = lastModifiedAt

    val updatedAt: Long get() = lastModifiedAt

    val size: Size? get() = pageSize

    val imageUrl: String get() = graphicFullUrl

    val previewUrl: String get() = graphicFullUrl

    /** The posted image's thumbnail. */
    val thumbUrl: String get() = graphicFullUrl.replace("/original/", "/thumb/")

    /** The earliest scheduled time, as the schedule list shows it. */
    val timeText: String
        get() = scheduledDates.minOrNull()?.let { formatDateTime(it, true) } ?: ""

    /** The post as the JSON the schedule screens pass to each other. */
    fun toJson(): String = gson.toJson(this)

    override fun equals(other: Any?) =
        other is Design && other.id == id && other.projectId == projectId && other.postIds.values.toSet() == postIds.values.toSet()

    override fun hashCode() = 31 * id.hashCode() + projectId.hashCode()

    /**
     * A Pinterest board of a target, which pins go to.
     */
    data class DesignItem(
        @SerializedName("board_id") val boardId: String,
        @SerializedName("board_name") val name: String,
        /** The id of the social target the board belongs to. */
        @SerializedName("target_id") val targetId: String
    ) {
        val id: String get() = boardId
    }

    companion object {
        /** Posts are scheduled on this grid of minutes. */
        private const val STEP_MINUTES = 5

        /** Dates and times as the schedule screens show them. */
        val dateFormat: DateFormat
            get() = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)

        /** Moves the time back onto the scheduling grid. */
        fun roundDown(calendar: Calendar) {
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            calendar.add(Calendar.MINUTE, -(calendar.get(Calendar.MINUTE) % STEP_MINUTES))
        }

        /** Moves the time forward onto the scheduling grid, unless it is on it already. */
        fun roundUp(calendar: Calendar) {
            val offGrid = calendar.get(Calendar.MINUTE) % STEP_MINUTES != 0 ||
                calendar.get(Calendar.SECOND) != 0 || calendar.get(Calendar.MILLISECOND) != 0
            roundDown(calendar)
            if (offGrid)
                calendar.add(Calendar.MINUTE, STEP_MINUTES)
        }

        /** Moves the time to the nearest point of the scheduling grid. */
        fun roundTime(calendar: Calendar) {
            val minutes = calendar.get(Calendar.MINUTE) % STEP_MINUTES + calendar.get(Calendar.SECOND) / 60f
            if (minutes * 2 >= STEP_MINUTES) roundUp(calendar) else roundDown(calendar)
        }

        /** Whether the time is still ahead of now. */
        fun isUpcoming(time: Date, now: Calendar) = time.after(now.time)

        /** The date and time for the schedule lists, with the weekday when [withWeekday] is set. */
        fun formatDateTime(time: Date, withWeekday: Boolean): String =
            SimpleDateFormat(if (withWeekday) "EEE, d MMM yyyy HH:mm" else "d MMM yyyy HH:mm", Locale.getDefault()).format(time)
    }
}
