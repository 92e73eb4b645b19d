/*
 * Status step for one page: it acts only outside standalone mode, when the page is the current one
 * and the fragment is active. If it is the page the editor came from, any non-empty argPreviewUrl
 * is shown at once. The status text then shows a generating or check-connection message, and the
 * project is pinged for that page.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.fadeIn
import com.dorderio.flyers.R
import com.squareup.picasso.RequestCreator
import com.dorderio.app.model.ProjectPage
import extensions.args
import extensions.isActive as isAlive
import com.dorderio.app.utilities.isOnline
import kotlinx.android.synthetic.main.fragment_page_order.*
import extensions.lifecycleActivity

class PageOrderSelectStatus(
    private val position: Int,
    private val modification: (PageOrder, RequestCreator) -> Unit,
    private val item: ProjectPage
) : (PageOrder, Boolean) -> Unit {
    override fun invoke(f: PageOrder, isStandalone: Boolean) {
        if (!isStandalone && f.currentPage == position && f.isAlive()) {
            // argEditorCurrentPage is 1-based: an argument of 3 matches position 2.
            if (position == f.args().getInt("argEditorCurrentPage") - 1) {
                f.args().getString("argPreviewUrl")?.let { previewUrl ->
                    if (previewUrl.isNotEmpty()) {
                        f.loadImage(previewUrl, f.ivPage, modification = modification)
                    }
                }
            }

            f.tvStatus?.setText(
                if (isOnline(f.lifecycleActivity)) R.string.generating_design_preview
                else R.string.please_check_your_connection
            )
            f.tvStatus?.fadeIn()

            // With no activity this returns before pinging; the page is passed 1-based, so
            // position 2 sends 3.
            f.project.pingAndNotify(f.lifecycleActivity ?: return, position + 1, item)
        }
    }
}
