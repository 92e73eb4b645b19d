/*
 * Shows one page of a project, either as a PDF or as a zoomable page image. onCreate reads the
 * project from the fragment arguments, and layoutId then uses isRawPdf to pick the layout.
 * renderPage either hands the whole project to the PDF view, or loads the current page's image
 * with Picasso, sized to the screen. If that load fails while the device is offline, the status
 * view shakes and the project is pinged. An event that reports an on-the-fly JPEG for this project
 * and page re-runs the render, or shows a broken-image icon when the event says it failed.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.calcAspectFitSize
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.render
import com.dorderio.core.base.shakeIt
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.intoWithTagCallback
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.scaleInsideScreen
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import resources.displayMetrics
import extensions.isAlive
import kotlinx.android.synthetic.main.fragment_viewer_page.photoView
import kotlinx.android.synthetic.main.fragment_viewer_page.tvStatus
import kotlinx.android.synthetic.main.fragment_viewer_page_pdf.pdfView
import extensions.lifecycleActivity

class ViewerPage : com.dorderio.core.fragment.ScreenFragment() {
    override val screen = Screen.VIEWER_PAGE

    internal lateinit var project: Project

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The project is read here, before layoutId, which depends on it. Missing arguments or a
        // missing key give a default Project().
        project = arguments?.getDeserialized("argProject", object : TypeToken<Project>() {}) ?: Project()
    }

    override val layoutId: Int
        get() = if (project.isRawPdf) R.layout.fragment_viewer_page_pdf else R.layout.fragment_viewer_page

    override fun initContent(savedInstanceState: Bundle?) {
        if (!project.isRawPdf) {
            // Only the image layout has photoView, so zoom levels are set only when the project is
            // not a raw PDF.
            photoView?.setScaleLevels(1f, 2f, 5f)
        }

        // A project with an empty encodedId is not rendered here. It can still be drawn later
        // through the event handler.
        if (project.encodedId.isNotEmpty())
            renderPage()
    }

    fun renderPage() {
        if (project.isRawPdf) {
            pdfView.render(project)
        } else {
            tvStatus.visibility = View.GONE

            // The inherited `page` index picks which entry of project.pages is shown.
            val projectPage = project.pages[page]
            // Fit the page into twice the screen size
            val targetSize = Size(projectPage.width, projectPage.height).calcAspectFitSize(Size(
                    displayMetrics.widthPixels * 2f,
                    displayMetrics.heightPixels * 2f
            ))

            // Narrow screens ask for the smaller image variant. For example, screenSize.x = 720
            // gives "/877/", and 1440 gives "/1754/".
            loadPath(projectPage.imageUrl(if (screenSize.x < 1024) "/877/" else "/1754/")).apply {
                // The NO_STORE policies keep Picasso from writing this image to its disk and
                // memory caches, so an updated page image is not hidden by a cached copy.
                if (project.noImageCache) {
                    networkPolicy(NetworkPolicy.NO_STORE)
                    memoryPolicy(MemoryPolicy.NO_STORE)
                }
            }.apply {
                // If either fitted dimension is zero or negative, for example a page with width 0,
                // the request falls back to scaleInsideScreen instead of an explicit resize.
                if (targetSize.width > 0 && targetSize.height > 0)
                    resizeTo(targetSize.width, targetSize.height)
                else
                    scaleInsideScreen()
            }.intoWithTagCallback(photoView, this) { success ->
                if (!success && isAlive && !checkOnline(lifecycleActivity)) {
                    // This runs only after a failed load while the fragment is still alive and
                    // checkOnline reports offline.
                    tvStatus?.shakeIt()
                    // If the activity is already gone, the callback returns before pinging. The
                    // page number passed on is one-based (page + 1).
                    project.pingAndNotify(lifecycleActivity ?: return@intoWithTagCallback, page + 1, projectPage)
                }
            }
        }
    }

    // Events -----------------------------------------------------------------------------------------------------------------------------------------------

    fun onEventMainThread(event: Event) {
        // Only this project's events for the current page are handled. text must equal encodedId,
        // and delay must equal the page id. getOrNull keeps an out-of-range page from throwing.
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> if (event.text == project.encodedId && event.delay == project.pages.getOrNull(page)?.id) {
                // Only an explicit false shows the broken-image icon. True or null re-renders the
                // page.
                if (event.flag == false) {
                    loadResource(R.drawable.ic_broken_image_gray_24dp).fit().centerInside().into(photoView)
                } else {
                    renderPage()
                }
            }
        }
    }
}
