package com.dorderio.app.fragments.editor

import android.widget.ImageView
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import com.squareup.picasso.RequestCreator

/** Selects the page at [page] (0-based) as the current one ([PageOrder.currentPage]) */
fun PageOrder.setCurrentPage(page: Int) {
    currentPage = page
}

/** Shows the pages again: the list, then the actions the current page allows ([PageOrder.updateButtons]) */
fun PageOrder.refreshPages() {
    refresh()
    updateButtons()
}

/** Loads the image at [url] into [target]; [modification] adjusts the request first */
fun PageOrder.loadImage(url: String?, target: ImageView, modification: (PageOrder, RequestCreator) -> Unit) {
    val order = this
    loadImageDelayed(url, target, modification = { creator -> modification(order, creator) })
}

/** The page's number on the server (its id); 0 for a page not saved yet, such as the add-page tile */
val ProjectPage.ordinal: Long
    get() = id

/** The name of the page's format in [project] ([ProjectPage.describe]), shortened with [short] */
fun ProjectPage.formatName(project: Project, short: Boolean): String = describe(project, short)

/**
 * Whether the template is one a brand published for its designs (a public template), whose
 * restrictions and pages the designs made from it keep.
 */
fun RestrictedTemplate.isBranded(): Boolean = isPublic

/**
 * The page's label in the page order: its number on the server; empty for a page that isn't saved,
 * such as the add-page tile the list ends with.
 */
val ProjectPage.text: String
    get() = if (id != 0L) id.toString() else ""
