package com.dorderio.app.model

import com.google.gson.Gson

/**
 * An entry of the template lists: a template, a grid (collage) layout or an ad placed among them.
 * Entries are passed between screens as JSON.
 */
interface RecyclerItem {
    fun toJson(): String = Gson().toJson(this)
}
