package com.dorderio.app.model

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * A collage layout of "grid/fetch": its arrangement maps each photo slot to the slot's frame, for
 * example `{"1": {"x": 0, "y": 0, "w": 50, "h": 100}, "2": {...}}`. Layouts with the same number
 * of photos are numbered 1, 2, 3… ([index]). The empty layout stands for the blank grid.
 */
class GridTemplate(val arrangement: JSONObject) : RecyclerItem {
    /** The frames of the photo slots, in slot order. */
    val photos: JSONArray
        get() = JSONArray().also { array ->
            arrangement.keys().asSequence().sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.forEach { array.put(arrangement.opt(it)) }
        }

    /** The layout's number among those with as many photos, from 1. */
    var index: Int = 0

    val indexInSet: Int get() = index

    /**
     * Where the layout drawn for [format] is cached: its PNG preview, or the SVG the list shows.
     */
    fun cacheFile(format: CachedAccount, png: Boolean): File =
        File(File(System.getProperty("java.io.tmpdir"), "gridCache").apply { mkdirs() },
            "grid_${photos.length()}_${index}_${format.key}_${format.width}x${format.height}.${if (png) "png" else "svg"}")

    override fun toJson(): String = JSONObject().put("arrangement", arrangement).put("index", index).toString()
}
