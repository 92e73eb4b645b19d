package com.dorderio.app.utilities

import androidx.annotation.ColorInt
import com.google.gson.reflect.TypeToken
import common.getObject
import common.putObject

/** The user preference that keeps the recent colours, newest first, as a JSON list of colours. */
private const val RECENT_COLORS_KEY = "userPrefsKeyRecentColors"

/** How many recent colours are kept. */
private const val MAX_RECENT_COLORS = 18

private class RecentColorsTypeToken : TypeToken<List<Int>>()

/**
 * The colours the user picked lately, newest first. Each read gives a new list, so callers may
 * change it and store it again.
 */
val recentColors: MutableList<Int>
    get() = userPrefs.getObject(RECENT_COLORS_KEY, RecentColorsTypeToken()).toMutableList()

/** The colours the user picked lately, newest first; see [recentColors]. */
@JvmName("recentColorsList")
fun getRecentColors(): MutableList<Int> = recentColors

/**
 * Puts [color] first among the recent colours (moving it there if it was already listed) and
 * drops the oldest beyond the limit. Transparent is no colour and is not recorded.
 */
fun addRecentColor(@ColorInt color: Int) {
    if (color == android.graphics.Color.TRANSPARENT)
        return

    val colors = recentColors
    colors.remove(color)
    colors.add(0, color)

    userPrefs.putObject(RECENT_COLORS_KEY, colors.take(MAX_RECENT_COLORS), RecentColorsTypeToken())
}

/** Records this colour as the newest recent colour; see [addRecentColor]. */
@JvmName("addRecentColorOf")
fun Int.addRecentColor() = addRecentColor(this)
