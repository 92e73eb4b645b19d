package com.dorderio.app.fragments.create

/**
 * What the filler's events are addressed to: the adapter of the pager it is a page of
 * ([pagerAdapter]), whose hash code the events carry as their id; null outside a pager.
 */
internal fun TemplatePlaceholderFiller.eventTarget(): Any? = pagerAdapter
