/*
 * Binds one row of the project list to either a Project or a VideoProject and routes its taps to
 * the owning recycler. bind picks a cover source and chains image loads whose callbacks compare
 * boundPosition with the position captured at bind time, so a recycled row ignores results meant
 * for an earlier item. Taps on the row, the pages button and the more button all go through
 * withProjectDetails, which may first load pages or a full project before running the action. The
 * action reaches the recycler only when it implements CellDelegate. A long press starts a drag
 * when the list has folders, and otherwise falls back to the more button.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.cropTransformation
import com.dorderio.app.model.durationMs
import com.dorderio.app.model.isPlayable
import com.dorderio.app.model.parts
import com.dorderio.app.model.sizeFitting
import com.dorderio.app.model.totalDurationMs
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.utilities.calcAspectFitSizeInsideRecyclerItem
import com.dorderio.app.utilities.createBitmapDrawableWithoutColor
import com.dorderio.app.utilities.fetchProject as fetchProjectWithId
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.loadPageImage
import com.dorderio.app.utilities.loadProjectImage
import com.dorderio.app.utilities.loadVideoImage
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.hostActivity
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.picasso
import com.dorderio.flyers.R
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import analytics.Analytics
import common.CornerTransformation
import resources.dp as dpToPx
import conversions.formatPageCount
import graphics.parseColor as parseColorOrNull
import logging.logException as caught
import helpers.loadPages
import helpers.loadPreview
import com.dorderio.app.model.ListItem
import resources.getString as formatString
import common.FolderRecycler
import com.dorderio.app.utilities.isOnline
import extensions.hasView as isReady
import views.setTextRes
import ui.tint as tintImage
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.min

/**
 * hideNotImportedLabel keeps the title of a raw PDF free of the not-imported prefix. pagesOnly
 * hides the more button, turns off long press and makes a tap on the cell open the pages instead
 * of the editor.
 */
class ProjectViewHolder(
    recycler: Recycler<ListItem>,
    view: View,
    val hideNotImportedLabel: Boolean = false,
    val pagesOnly: Boolean = false,
    /** The row stands for a project picked for another flow (the scheduler) rather than opened. */
    val parent: Boolean = false
) : RecyclerViewHolder<ListItem>(recycler, view, true) {
    /**
     * The recycler that owns this holder is cast to this interface on every tap; when it does not
     * implement it, taps do nothing. isClickBlocked is checked before any row tap is acted on.
     */
    interface CellDelegate {
        fun cellEditPress(item: ListItem)
        fun cellMorePress(item: ListItem)
        fun cellPagesPress(item: ListItem)
        fun isClickBlocked(position: Int, item: ListItem): Boolean
    }

    companion object {
        /**
         * Shared by every holder and keyed by encodedId, so it is backed by a concurrent map.
         * Membership is passed to the image loaders as preloadSame and stops the error text from
         * showing for a cover that failed to load.
         */
        val pendingPreviews: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    }

    /**
     * Only a FolderRecycler gets missing pages or project details fetched in withProjectDetails;
     * for any other recycler the action runs on the item as it is.
     */
    val isDelegateRecycler = recycler is FolderRecycler
    val ivCover: ImageView = view.findViewById(R.id.ivCover)
    val titleText: TextView = view.findViewById(R.id.tvTitle)
    val errorText: TextView = view.findViewById(R.id.tvError)
    val moreButton: ImageView = view.findViewById(R.id.ivProjectMore)
    /**
     * Looked up and cast safely, so a layout without this view, or with a view that is not a
     * TextView, leaves it null and every later use is skipped.
     */
    val teamText: TextView? = view.findViewById<View>(R.id.tvTeam) as? TextView
    val pagesText: TextView? = view.findViewById<View>(R.id.tvPages) as? TextView

    init {
        // May be null when the layout has no pages button, in which case no listener is set below.
        val bPages = view.findViewById<View?>(R.id.bPages)
        projects.cell.button.pages.set(bPages)
        projects.cell.button.options.set(moreButton)

        // With pagesOnly the more button is hidden and long press is disabled, so onLongClick can
        // never fall back to callOnClick on a button that has no listener.
        if (pagesOnly) {
            moreButton.visibility = View.GONE
            view.setOnLongClickListener(null)
            view.isLongClickable = false
        } else {
            moreButton.setOnClickListener {
                // Opening the menu never loads pages: a raw PDF takes the first branch of
                // withProjectDetails, and other projects are only fetched when their pages are
                // empty in a folder list.
                withProjectDetails(andPdfPages = false, downloadIfMissing = false) {
                    (this.recycler as? CellDelegate)?.cellMorePress(it)
                }
            }
        }

        bPages?.setOnClickListener {
            // andPdfPages = true lets a raw PDF with no pages reach the loadPages branch, so the
            // pages screen gets a project whose pages are filled in.
            withProjectDetails(andPdfPages = true, downloadIfMissing = true) {
                (this.recycler as? CellDelegate)?.cellPagesPress(it)
            }
        }

        // When the check above holds, the video marker view is hidden, if the layout has one.
        if (isFlyrVideoApp())
            view.findViewById<View?>(R.id.ivVideo)?.visibility = View.GONE
    }

    /**
     * Runs before bind with the item about to be shown; only a Project has its ping cancelled, and
     * other item types are left alone.
     */
    override fun onPreBind(position: Int, item: ListItem) {
        (item as? Project)?.cancelPing()
    }

    /**
     * Runs action at once or after a fetch. A raw PDF opened without pages shows the error text
     * when its page list is empty and then runs the action anyway. In a folder list, a project
     * with no pages is loaded first: raw PDFs via loadPages, others via fetchProjectWithId. Any
     * other case, including non-Project items, runs the action on the item unchanged.
     */
    fun withProjectDetails(project: ListItem, andPdfPages: Boolean, downloadIfMissing: Boolean, action: (ListItem) -> Unit) {
        if (project is Project) {
            when {
                project.isRawPdf && !andPdfPages -> {
                    errorText.visibility = if (project.pages.isNotEmpty()) View.GONE else View.VISIBLE

                    action(project)
                }

                // Requires a live activity, since both loaders are started with it; without one
                // the else branch runs the action on the project as it is.
                isDelegateRecycler && project.pages.isEmpty() && recycler!!.activity != null -> {
                    // Pages are missing, so they are fetched while the progress is shown
                    (recycler?.fragment as? ScreenFragment)?.setProgress(View.VISIBLE)
                    // Hidden while loading, so a stale error from an earlier bind does not show
                    // during the fetch.
                    errorText.visibility = View.GONE

                    // The holder may have been rebound by the time the callback arrives
                    val position = boundPosition

                    if (project.isRawPdf) {
                        // The progress is hidden whatever the result, but the page count, the
                        // action and the error text are applied only when the row still shows the
                        // same position and the activity is still there.
                        loadPages(recycler!!.activity!!, project) {
                            (recycler?.fragment as? ScreenFragment)?.setProgress(View.GONE)

                            if (position == boundPosition && recycler?.activity != null) {
                                if (it != null) {
                                    pagesText?.text = it.pageCount.formatPageCount()

                                    action(it)
                                } else
                                    errorText.visibility = View.VISIBLE
                            }
                        }
                    } else {
                        // On success the caches are updated even when the row was rebound
                        // meanwhile; only the action is skipped. A null result hides the progress
                        // and does nothing else, with no error text shown.
                        fetchProjectWithId(recycler!!.activity, project.encodedId) {
                            (recycler?.fragment as? ScreenFragment)?.setProgress(View.GONE)

                            if (it != null) {
                                if (position == boundPosition && recycler?.activity != null)
                                    action(it)

                                updateProjectInCachesWithDefaults(recycler?.activity, it)
                            }
                        }
                    }
                }

                else -> {
                    errorText.visibility = View.GONE

                    action(project)
                }
            }
        } else {
            action(project)
        }
    }

    fun withProjectDetails(andPdfPages: Boolean, downloadIfMissing: Boolean, action: (ListItem) -> Unit) {
        // Resolves the item from validPosition in the recycler's list and returns silently when
        // there is no valid position or the index is out of range.
        withProjectDetails(recycler?.items?.getOrNull(validPosition ?: return) ?: return, andPdfPages, downloadIfMissing, action)
    }

    override fun bind(position: Int, item: ListItem) {
        // Without an activity the row is left untouched, showing whatever it held from its last
        // bind.
        if (recycler?.activity == null)
            return

        if (item is Project) {
            // The team label appears only on projects created by someone other than the current
            // user.
            teamText?.visibility = if (item.isCreatedByCurrentUser) View.GONE else View.VISIBLE

            moreButton.setImageResource(R.drawable.ic_more_vert_24dp)

            titleText.text = item.title.let {
                // The title is passed into the not_imported string with a trailing newline, so the
                // label text and the title land on separate lines.
                if (item.isRawPdf && !hideNotImportedLabel) {
                    formatString(R.string.not_imported, "$it\n")
                } else {
                    it
                }
            }

            pagesText?.text = item.pageCount.formatPageCount()

            // The text is reset on every bind because the cover load path below may replace it
            // with a connectivity or preview message.
            errorText.setTextRes(R.string.file_was_moved_removed_or_renamed)
            errorText.visibility = View.GONE

            ivCover.setTransitionName(item.encodedId)

            // Raw PDFs show their first page as the cover when pages are known; otherwise any
            // pending request is cancelled and a 300 by 150 placeholder drawable is set, so the
            // row does not show the previous item's image.
            if (item.isRawPdf) {
                runAtPosition {
                    recycler?.let { recycler ->
                        if (item.pages.isNotEmpty()) {
                            recycler.activity?.loadPreview(item, imageView = ivCover, modification = { creator, preloadSame ->
                                this.recycler?.let { recycler ->
                                    val frag = recycler.fragment
                                    // The page image is loaded only when there is no fragment or
                                    // the fragment's view exists, so a request is not started for
                                    // a screen that is gone.
                                    if (frag == null || frag.isReady()) {
                                        creator.transform(CornerTransformation(2.dpToPx))
                                        creator.loadPageImage(item.pages.first(), recycler, spacing = 12.dpToPx, preloadSame = preloadSame)
                                    }
                                }
                            })
                        } else {
                            picasso.cancelRequest(ivCover)
                            ivCover.setImageDrawable(createBitmapDrawableWithoutColor(recycler.hostActivity, Size(300, 150)))
                        }

                        // Fetches missing pages so that the page count can be shown
                        withProjectDetails(item, andPdfPages = true, downloadIfMissing = false) {}
                    }
                }
            } else if (item.coverUrl != null) {
                // Cover loading is a cascade of up to three requests. The first reads only the
                // offline cache with no fade. If it fails, a second request is allowed to use the
                // network, storing nothing when the item needs a reload. If that fails too, the
                // error text is shown. After any success the drawn size is compared with
                // scaledSize and a third, resizing load is issued on a mismatch.
                runAtPosition {
                    // Written by whichever request's modification ran last and read in the
                    // callbacks to decide whether a resizing reload is needed.
                    var scaledSize: Size? = null

                    loadImage(item.getPageAttribute("/344/"), ivCover, viewHolder = this, modification = { creator ->
                        creator.networkPolicy(NetworkPolicy.OFFLINE).noFade()
                        creator.transform(CornerTransformation(2.dpToPx))

                        val frag = fragment
                        if (frag == null || frag.isReady()) {
                            scaledSize = creator.loadProjectImage(
                                item, this, spacing = 12.dpToPx,
                                preloadSame = item.encodedId in pendingPreviews
                            )
                        }
                    }) { ok ->
                        // Reloads the cover to match the size it was actually drawn at
                        val resize: Recycler<ListItem>.(RequestCreator) -> Unit = { creator ->
                            if (item.isReloadRequired)
                                creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                            else
                                creator.networkPolicy(NetworkPolicy.OFFLINE)
                            creator.noFade()
                            creator.transform(CornerTransformation(2.dpToPx))

                            val frag = fragment
                            if (frag == null || frag.isReady()) {
                                // loadedSize passes the intrinsic size of the drawable already
                                // shown, so the resizing load can size its request from what was
                                // actually decoded.
                                scaledSize = creator.loadProjectImage(
                                    item, this, spacing = 12.dpToPx,
                                    preloadSame = item.encodedId in pendingPreviews,
                                    loadedSize = Size(ivCover.drawable.intrinsicWidth, ivCover.drawable.intrinsicHeight)
                                )
                            }
                        }

                        // position is the bind argument; comparing it with boundPosition stops a
                        // late callback from touching a row that now shows another item.
                        if (!ok && boundPosition == position) {
                            loadImage(item.getPageAttribute("/344/"), ivCover, viewHolder = this, modification = { creator ->
                                if (item.isReloadRequired)
                                    creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)
                                creator.transform(CornerTransformation(2.dpToPx))

                                val frag = fragment
                                if (frag == null || frag.isReady()) {
                                    scaledSize = creator.loadProjectImage(
                                        item, this, spacing = 12.dpToPx,
                                        preloadSame = item.encodedId in pendingPreviews
                                    )
                                }
                            }) { loaded ->
                                if (!loaded && boundPosition == position && item.encodedId !in pendingPreviews) {
                                    recycler?.hostActivity?.let { activity ->
                                        errorText.setTextRes(
                                            if (isOnline(activity)) {
                                                R.string.generating_design_preview
                                            } else {
                                                R.string.please_check_your_connection
                                            }
                                        )

                                        errorText.fadeIn()

                                        // Called only from the failure path, after the error text
                                        // is shown.
                                        item.pingAndNotify(activity)
                                    }
                                } else if (loaded && boundPosition == position && ivCover.drawable != null) {
                                    // For example a cover drawn at 600 by 300 when scaledSize is
                                    // 300 by 150 triggers a reload with resize; equal sizes skip
                                    // it. A null scaledSize always counts as a mismatch.
                                    if (ivCover.drawable.intrinsicWidth != scaledSize?.width?.toInt() || ivCover.drawable.intrinsicHeight != scaledSize?.height?.toInt())
                                        loadImage(item.getPageAttribute("/344/"), ivCover, viewHolder = this, modification = resize)
                                }
                            }
                        } else if (ok && boundPosition == position && ivCover.drawable != null) {
                            if (ivCover.drawable.intrinsicWidth != scaledSize?.width?.toInt() || ivCover.drawable.intrinsicHeight != scaledSize?.height?.toInt())
                                loadImage(item.getPageAttribute("/344/"), ivCover, viewHolder = this, modification = resize)
                        }
                    }
                }
            } else {
                // A project with no cover URL loads no image here; pingAndNotify is called
                // whenever an activity is present.
                recycler?.activity?.let {
                    item.pingAndNotify(it)
                }
            }
        } else if (item is VideoProject) {
            ivCover.setTransitionName(item.id)

            // Black tint first, then any color filter left over from an empty-cover load of an
            // earlier item is cleared.
            ivCover.tintImage(Color.BLACK)
            ivCover.clearColorFilter()

            titleText.text = "${item.title}.${item.assembledFileExtension}"

            titleText.context.let { ctx ->
                if (ctx != null) {
                    // The assembled file counts only when it exists on disk and its extension is
                    // mp4, mkv or gif; any other extension falls back to the parts.
                    val assembledVideoFile = item.getVideoFile(ctx).takeIf { it.exists() && item.assembledFileExtension in arrayOf("mp4", "mkv", "gif") }
                    val firstSegment = item.firstExistingPart
                    val firstSegmentOrPart = firstSegment ?: item.parts.firstOrNull()

                    // The error shows only when there is neither an assembled file nor any
                    // existing part.
                    errorText.visibility = if (assembledVideoFile == null && firstSegment == null) View.VISIBLE else View.GONE

                    runAtPosition {
                        val maxSize = item.size

                        recycler?.let { recycler ->
                            val scaledMaxSize = recycler.calcAspectFitSizeInsideRecyclerItem(maxSize, spacing = 12.dpToPx)

                            // The row height is set from the aspect-fit size before any image
                            // loads, so rows keep their size while covers are loading.
                            ivCover.layoutParams.height = scaledMaxSize.height.toInt()
                            ivCover.requestLayout()

                            val modification: Recycler<ListItem>.(RequestCreator) -> Unit = { creator ->
                                val frag = fragment

                                if (frag == null || frag.isReady()) {
                                    // Without an assembled file the first part's size fitted into
                                    // the project size is requested; otherwise the project size
                                    // itself.
                                    val targetSize = if (assembledVideoFile == null && firstSegmentOrPart != null) {
                                        firstSegmentOrPart.sizeFitting(maxSize)
                                    } else {
                                        maxSize
                                    }
                                    val scaledSize = creator.loadVideoImage(targetSize, this, spacing = 12.dpToPx)

                                    if (assembledVideoFile == null)
                                        firstSegment?.cropTransformation(scaledSize)?.let { creator.transform(it) }

                                    // Rounded corners and a clear tint apply only when the image
                                    // fills the full fitted height and there is real content; a
                                    // shorter image keeps a tint of the first part's color, or
                                    // black when the color is missing or cannot be parsed.
                                    if (scaledSize.height == scaledMaxSize.height && (assembledVideoFile != null || firstSegment != null)) {
                                        creator.transform(CornerTransformation(2.dpToPx, scaledSize.width, scaledSize.height))

                                        ivCover.tintImage(Color.TRANSPARENT)
                                    } else if (assembledVideoFile == null) {
                                        ivCover.tintImage(firstSegmentOrPart?.color?.parseColorOrNull() ?: Color.BLACK)
                                    }
                                }
                            }

                            // Source order: an assembled GIF, then an image first segment, then
                            // the empty cover when nothing playable exists, and finally a frame
                            // taken from the assembled video or the first segment.
                            if (item.isGif && assembledVideoFile != null) {
                                ivCover.context?.let {
                                    loadFile<ProjectViewHolder>(item.getVideoFile(it), ivCover, modification = modification)
                                }
                            } else if (assembledVideoFile == null && firstSegment != null && firstSegment.isImage) {
                                loadFile<ProjectViewHolder>(firstSegment.file, ivCover, modification = modification)
                            } else if (assembledVideoFile == null && (firstSegment == null || !firstSegment.isPlayable)) {
                                // The color filter set after the empty cover is applied only if
                                // the row still shows the same position.
                                loadImage(R.drawable.empty_cover, ivCover, viewHolder = this, modification = modification) {
                                    if (boundPosition == position)
                                        ivCover.setColorFilter((firstSegment ?: item.parts.firstOrNull())?.color?.parseColorOrNull() ?: Color.BLACK)
                                }
                            } else {
                                // Frame offset into the assembled video at which the first segment starts
                                var offset = 0L

                                if (assembledVideoFile != null) {
                                    if (firstSegment != null) {
                                        val cutoffPart = item.parts.indexOf(firstSegment)

                                        // Only image and GIF parts before the first existing part
                                        // add to the offset. A part adds its full duration when
                                        // the next part has the same type and the previous part is
                                        // missing or also has that type. The last part before the
                                        // cutoff adds its duration capped at one less than the
                                        // next part's. Other parts add nothing.
                                        if (cutoffPart > 0) {
                                            item.parts.subList(0, cutoffPart).forEachIndexed { index, part ->
                                                val previous = item.parts.getOrNull(index - 1)
                                                val next = item.parts.getOrNull(index + 1)

                                                val spansWhole = when (part.type) {
                                                    VideoPart.Type.IMAGE, VideoPart.Type.GIF ->
                                                        (previous == null || previous.type == part.type) && next?.type == part.type
                                                    else -> false
                                                }

                                                if (spansWhole) {
                                                    // Example: parts IMAGE 1000 ms, IMAGE 2000 ms, then
                                                    // a first segment of 5000 ms. Index 0 spans whole
                                                    // and adds 1000; index 1 is last before the cutoff
                                                    // and adds min(2000, 4999), giving an offset of
                                                    // 3000.
                                                    offset += part.durationMs
                                                } else {
                                                    val lastBeforeCutoff = when (part.type) {
                                                        VideoPart.Type.IMAGE, VideoPart.Type.GIF -> index == cutoffPart - 1
                                                        else -> false
                                                    }

                                                    if (lastBeforeCutoff)
                                                        // next is never null here: index is cutoffPart - 1,
                                                        // so next is the first existing segment.
                                                        offset += min(part.durationMs, next!!.durationMs - 1)
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Reached only with no assembled file; the branches above
                                    // leave a first segment that exists and is playable, so the
                                    // non-null assertion holds.
                                    offset = firstSegment!!.totalDurationMs
                                }

                                loadPath<ProjectViewHolder>(
                                    (assembledVideoFile ?: firstSegment!!.file!!).path,
                                    ivCover,
                                    offset,
                                    modification = modification
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Each tap resolves the item at validPosition again and asks the delegate whether the tap is
     * blocked before doing anything.
     */
    override fun onClick(v: View) {
        (recycler as? CellDelegate)?.run {
            validPosition?.let { i ->
                recycler?.items?.getOrNull(i)?.let { item ->
                    if (!isClickBlocked(i, item))
                        // In pagesOnly mode pages are requested, so a raw PDF with no pages is
                        // loaded before cellPagesPress runs.
                        withProjectDetails(item, andPdfPages = pagesOnly, downloadIfMissing = pagesOnly) {
                            // In pagesOnly mode a cell tap opens the pages, as the pages button
                            // does; a row picked for another flow ([parent]) goes to the list's
                            // item click.
                            if (pagesOnly) cellPagesPress(it) else if (parent) dispatchItemClick(v, false) else cellEditPress(it)
                        }
                }
            }
        }
    }

    override fun onLongClick(v: View): Boolean {
        // Dragging is possible only while the list has at least one folder; otherwise item stays
        // null and the press goes to the more button.
        val item = if ((recycler?.folderCount ?: 0) > 0)
            validPosition?.let { recycler?.items?.getOrNull(it) }
        else
            null

        // Only items created by the current user can be dragged
        return if (item != null && (item !is Project || item.isCreatedByCurrentUser)) {
            Analytics.logEvent("Start project drag")
            recycler?.apply {
                @Suppress("DEPRECATION")
                try {
                    val builder = View.DragShadowBuilder(v)
                    // Below API level 24 only the deprecated startDrag exists; from 24 on
                    // startDragAndDrop is used. The item itself is passed as the drag's local
                    // state.
                    if (Build.VERSION.SDK_INT < 24) {
                        v.startDrag(null, builder, item, 0)
                    } else {
                        v.startDragAndDrop(null, builder, item, 0)
                    }
                    // Called only after the drag started without throwing; any throwable is logged
                    // and the press still counts as handled.
                    onItemDragStarted(0)
                } catch (t: Throwable) {
                    caught(6, t)
                }
            }
            true
        } else {
            // callOnClick returns whether the more button had a listener, and that becomes the
            // long click result.
            moreButton.callOnClick()
        }
    }
}
