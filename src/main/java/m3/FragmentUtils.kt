package m3

import android.content.Context
import java.util.Collections

/** The downloads of the app that DownloadMonitorService watches (for DownloadMonitorWorker, in Java). */
object FragmentUtils {
    private val monitoredDownloads: MutableSet<Long> = Collections.synchronizedSet(LinkedHashSet())

    /** The ids of the downloads whose progress is being watched, until each ends or is checked again later. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun getMonitoredDownloads(context: Context): MutableSet<Long> = monitoredDownloads
}
