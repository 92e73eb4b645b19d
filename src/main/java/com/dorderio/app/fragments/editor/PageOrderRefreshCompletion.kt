/*
 * Joins several asynchronous refresh requests for PageOrder. Each request's callback sets its own
 * shared Ref.BooleanRef flag and then calls checkCompletion, so the order in which they finish
 * doesn't matter. The work runs only once the formats, more-format, restrictions, template and
 * project flags are all true and the fragment is still active. Any callback can set the shared
 * error flag to true, which picks between an error toast and a page refresh.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.model.ProjectPage
import extensions.isActive as isAlive
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.fragment_page_order.*

class PageOrderRefreshCompletion(
    private val o: PageOrder,
    private val formatsLoaded: Ref.BooleanRef,
    private val moreFormatSectionsLoaded: Ref.BooleanRef,
    private val restrictionsLoaded: Ref.BooleanRef,
    private val templateLoaded: Ref.BooleanRef,
    private val projectLoaded: Ref.BooleanRef,
    private val error: Ref.BooleanRef,
    private val reloadFormatNameOnSuccess: Boolean
) : () -> Unit {
    override fun invoke() {
        checkCompletion()
    }

    fun checkCompletion() {
        // Only continue once every request has finished
        if (
            formatsLoaded.element &&
            moreFormatSectionsLoaded.element &&
            restrictionsLoaded.element &&
            templateLoaded.element &&
            projectLoaded.element &&
            o.isAlive()
        ) {
            o.setProgressVisibility(View.GONE)

            if (error.element)
                o.toastCheckConnectionOrErrorDefault()
            else if (!o.isStandalone)
                // Standalone fragments skip the page refresh.
                o.refreshPages()

            o.setUpDragAndDrop()

            // The add also runs when the list is empty, because lastOrNull gives null and null !=
            // false is true; a last item with ordinal 0 blocks it.
            if (o.canModifyPages && o.items.lastOrNull()?.let { it.ordinal != 0L } != false)
                o.add(o.items.size, ProjectPage())

            if (reloadFormatNameOnSuccess && !error.element)
                // The format label is replaced only when reloading was asked for and no request
                // failed.
                o.tvPageFormat.text = o.items.getOrNull(o.currentPage)?.formatName(o.project, true)
        }
    }
}
