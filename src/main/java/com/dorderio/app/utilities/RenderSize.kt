package com.dorderio.app.utilities

/**
 * The sizes pages are drawn at for the lists and the viewer, as the server names its renderings
 * ([path], see [urlToThumb]): the longer side in pixels ([pixels]).
 */
enum class RenderSize(val path: String, val pixels: Int) {
    /** A thumbnail in a strip of small pages */
    TINY("/172/", 172),

    /** A thumbnail in a list */
    SMALL("/344/", 344),

    /** A preview that fills a phone's screen */
    MEDIUM("/877/", 877),

    /** A page shown large or zoomed */
    LARGE("/1754/", 1754)
}
