package com.dorderio.app.utilities

import com.dorderio.app.model.Cache

/** The keys of the format sections in the order the user gave them; empty until an order is saved ([getFormatOrder]). */
fun getSectionOrder(): MutableList<String> = getFormatOrder("")

/** Keeps [order] as the order of the format sections; see [getSectionOrder]. */
fun saveSectionOrder(order: List<String>) = saveFormatOrder(order, "")

/**
 * True when the user switched the section of printable formats off in the format settings, so the
 * create screens leave print out.
 */
fun isPrintHidden(): Boolean =
    Cache.formats.firstOrNull { it.key == "PRINTABLE_FORMATS" }?.isEnabled == false
