package com.dorderio.core.fragment

import android.graphics.drawable.Drawable

/**
 * An entry of a [FileSourceDialog]: an icon (a drawable, or a drawable resource) and a title (a
 * text, or a string resource), and the content description of its row.
 */
interface FileSourceItem {
    /** The icon's drawable resource, if the icon is one */
    val iconId: Int?

    /** The title's string resource, if the title is one */
    val titleId: Int?

    val contentDescription: String?

    /** The icon, if it is not a resource */
    val icon: Drawable?

    /** The title, if it is not a resource */
    val title: String?
}
