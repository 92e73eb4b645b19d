package sorting

import com.dorderio.app.model.Design

/**
 * The order of the scheduled posts list: posts still to go out first, the next one at the top;
 * then the posts already sent or due, the latest first.
 */
class PostComparator(private val now: Long = System.currentTimeMillis()) : Comparator<Design> {

    /** The time the list places [post] by: its next time to go out, else its last time */
    private fun timeOf(post: Design): Long =
        post.dates.firstOrNull { it.time > now }?.time ?: post.dates.lastOrNull()?.time ?: 0L

    private fun isUpcoming(post: Design): Boolean = !post.posted && post.dates.any { it.time > now }

    override fun compare(a: Design, b: Design): Int {
        val upcomingA = isUpcoming(a)
        val upcomingB = isUpcoming(b)
        return when {
            upcomingA && !upcomingB -> -1
            !upcomingA && upcomingB -> 1
            upcomingA -> timeOf(a).compareTo(timeOf(b))
            else -> timeOf(b).compareTo(timeOf(a))
        }
    }
}
