package com.dorderio.core.fragment

import androidx.annotation.LayoutRes

/**
 * What a [DialogScreenFragment] declares about itself: its content's layout, its name and the
 * kind of dialog it is. The dialogs of the app name each differently; the names of one thing lead
 * to each other and end in a default, and the dialog reads the first of them, which sees an
 * override of any:
 * - the layout: [layoutResource], [layoutId], [layoutResId], [layout];
 * - the name (the dialog's tag): [title], [screenTitle], [screenName];
 * - the kind: [type], [screenType], [sheetType] (none leaves the dialog's own type).
 */
interface DialogScreenOptions {

    /** The content's layout */
    @get:LayoutRes
    val layoutResource: Int
        get() = layoutId

    /** Same as [layoutResource] */
    @get:LayoutRes
    val layoutId: Int
        get() = layoutResId

    /** Same as [layoutResource] */
    @get:LayoutRes
    val layoutResId: Int
        get() = layout

    /** Same as [layoutResource]; 0 for none */
    @get:LayoutRes
    val layout: Int
        get() = 0

    /** The dialog's name, which tags it */
    val title: String?
        get() = screenTitle

    /** Same as [title] */
    val screenTitle: String?
        get() = screenName

    /** Same as [title]; null for none */
    val screenName: String?
        get() = null

    /** Whether the user can drag a sheet dialog down, and so swipe it away */
    val isDraggable: Boolean
        get() = true

    /** A second line under the title, such as the name of the item the dialog is about; null for none */
    val subtitle: String?
        get() = null

    /** The kind of dialog: an alert, a bottom sheet or a plain dialog */
    val type: DialogScreenFragment.Type?
        get() = screenType

    /** Same as [type] */
    val screenType: DialogScreenFragment.Type?
        get() = sheetType

    /** Same as [type]; null leaves the dialog's own type */
    val sheetType: DialogScreenFragment.Type?
        get() = null
}
