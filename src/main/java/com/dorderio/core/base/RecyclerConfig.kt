package com.dorderio.core.base

import com.dorderio.core.base.recycler.Recycler
import java.util.concurrent.ConcurrentHashMap

/**
 * Settings shared by every [Recycler]: where the age of their data is kept and who hears about
 * their loads and removals.
 */
object RecyclerConfig {

    /**
     * Keeps the data ages. By default they live in memory for the life of the process; the app
     * may install one that persists them.
     */
    var dataHandler: DataHandler? = MemoryDataHandler()

    /** Keeps the age of each recycler's data, by data key, and hears about item changes */
    interface DataHandler {
        /** When the data under [dataKey] was last fetched, in ms since the epoch; 0 if never */
        fun getDataAge(dataKey: String): Long

        fun setDataAge(dataKey: String, age: Long)

        /** How old the data under [dataKey] may get before it is fetched again, in ms */
        fun getMaxDataAge(dataKey: String): Long

        /** The recycler showed its cached items */
        fun onItemsLoaded(recycler: Recycler<*>) {}

        /** The recycler removed an item */
        fun onItemRemoved(recycler: Recycler<*>) {}
    }

    /** Data ages kept in memory, with the recycler's default maximum age */
    open class MemoryDataHandler : DataHandler {
        private val ages = ConcurrentHashMap<String, Long>()

        override fun getDataAge(dataKey: String): Long = ages[dataKey] ?: 0L

        override fun setDataAge(dataKey: String, age: Long) {
            ages[dataKey] = age
        }

        override fun getMaxDataAge(dataKey: String): Long = Recycler.DEFAULT_MAX_DATA_AGE
    }
}
