/*
 * Shows each scheduled post beside its project page's current version and lets the user pick, per
 * post, whether to take the new version. Each pick is stored in useNewVersion at the same index as
 * the post in scheduledPosts. The picks survive recreation through the saved state. Submitting
 * sends the chosen posts' ids to "schedulepost/editpost" with image regeneration on. On success it
 * clears their cached images, posts "cmdPostScheduled" and finishes with RESULT_OK. Ids collected
 * in processedPostIds make image loads refresh and stop failed loads from pinging the project.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.fitPage
import com.dorderio.app.utilities.test.updateScheduledPosts
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.recycler.loadImage
import com.dorderio.core.base.recycler.runAfterLayout
import com.dorderio.core.base.recycler.updateList
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.getExtraSerialized as getExtraDeserialized
import com.dorderio.core.util.invalidateCache
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.util.iToast as showViewToastRes
import com.dorderio.core.util.withNoCacheIfInvalidated
import com.dorderio.core.view.Button
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import holders.HeaderViewHolder
import com.dorderio.app.model.Design
import org.json.JSONArray
import org.json.JSONObject
import resources.color as colorOf
import resources.dp as dpToPx
import views.setImageRes as setIcon
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class ProjectScheduleComparisonActivity : RecyclerActivity<Design>() {

    /**
     * Backed by a ConcurrentHashMap. Holds ids of posts whose image-ready event arrived with flag
     * false. A contained id loads with refresh and never triggers pingAndNotify on failure.
     */
    private val processedPostIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean?>())

    private lateinit var project: Project

    private lateinit var scheduledPosts: List<Design>

    /**
     * One flag per scheduled post, at the same index. True means the post will be switched to the
     * current page version.
     */
    private lateinit var useNewVersion: BooleanArray

    override val isItemSelectable: Boolean
        get() = true

    override val layoutResId: Int get() = R.layout.activity_project_schedule_comparison

    /**
     * View type -2 marks the single header row declared by headerCount; all other rows are posts.
     */
    override fun getItemLayout(viewType: Int): Int =
        if (viewType == -2)
            R.layout.item_scheduled_post_comparison_header
        else
            R.layout.item_scheduled_post_comparison

    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<Design> =
        if (viewType == -2)
            HeaderViewHolder(this, view, view)
        else
            ViewHolder(view)

    override val initialItems: List<Design>
        get() = scheduledPosts

    override val isPagingEnabled: Boolean = false
    override val headerCount = 1

    override fun onListReady() {}

    /**
     * An image-ready event counts only if its text equals this project's encodedId. Its delay
     * field is compared against each item id. A flag of false marks the matching item processed.
     * The list scrolls to that item in either case.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" -> {
                if (event.text == project.encodedId) {
                    for (item in items.filter { event.delay == it.id }) {
                        if (event.flag == false)
                            processedPostIds += item.id

                        scrollToElement(item)
                    }
                }
            }
            "cmdEditorCloseAndGo" -> {
                finish()
            }
        }
    }

    private fun updateSubmitButton() {
        // The label reads done once at least one post is marked, otherwise update_action.
        findViewById<Button>(R.id.bSubmit).setText(if (useNewVersion.any { it }) R.string.done else R.string.update_action)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Missing extras fall back to an empty Project and an empty post list.
        project = intent.extras?.getDeserialized("argProject", object : TypeToken<Project>() {})
            ?: Project()

        scheduledPosts = intent.getExtraDeserialized<List<Design>>("item", object : TypeToken<List<Design>>() {})
            ?: emptyList()

        // A restored array keeps earlier picks. Otherwise every flag starts false, so all posts
        // begin on their old version.
        useNewVersion = savedInstanceState?.getBooleanArray("USE_NEW_VERSION") ?: BooleanArray(scheduledPosts.size)

        // These lateinit fields are assigned before the base setup runs, because initialItems and
        // the view holders read them. Reading an unassigned lateinit throws.
        super.onCreate(savedInstanceState)

        setTitle(if (scheduledPosts.size == 1) R.string.update_scheduled_post else R.string.update_scheduled_posts)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBooleanArray("USE_NEW_VERSION", useNewVersion)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        updateScheduledPosts.postComparisonList.set(recyclerView)
        updateScheduledPosts.button.leaveAsIs.set(findViewById<Button>(R.id.bSkip))
        updateScheduledPosts.button.update.set(findViewById<Button>(R.id.bSubmit))

        // Clears ids from an earlier view creation, so stale entries do not force refreshes or
        // suppress pings.
        processedPostIds.clear()

        updateSubmitButton()

        findViewById<Button>(R.id.bSkip).setOnClickListener { finish() }

        findViewById<Button>(R.id.bSubmit).setOnClickListener {
            // Pairs each post with its flag by index and keeps only the marked ones.
            val toBeUpdated = scheduledPosts.filterIndexed { index, _ -> useNewVersion[index] }

            if (toBeUpdated.isNotEmpty()) {
                showProgressDialogRes(R.string.processing)

                // post_ids is the flattened list of every value in each selected design's postIds
                // map. For example, two designs with 2 and 1 ids give an array of 3 ids.
                FirestarterK(
                    this,
                    "schedulepost/editpost",
                    JSONObject()
                        .put("post_ids", JSONArray().apply { for (b in toBeUpdated) for (postId in b.postIds.values) put(postId) })
                        .put("regenerate_image", "1")
                        .toRequestBody(),
                    checkoutSuccess = { r ->
                        if (r.status == 200) {
                            showContextToastRes(R.string.finished)

                            // Drops the cached preview and thumbnail so the regenerated images are
                            // fetched next time.
                            for (b in toBeUpdated) {
                                invalidateCache(b.previewUrl)
                                invalidateCache(b.thumbUrl)
                            }

                            Event("cmdPostScheduled").post(0L)

                            setResult(Activity.RESULT_OK)

                            finish()
                        } else {
                            // The error toast shows only when dismissDialog reports true.
                            if (dismissDialog())
                                toastRequestProcessingError()
                        }
                    }
                )
            } else {
                // With nothing marked, a press marks every post and redraws the list instead of
                // sending anything. For example, with 3 unmarked posts, the first press sets all
                // three flags and the label to done, and a second press submits all three.
                findViewById<Button>(R.id.bSubmit).setText(R.string.done)
                scheduledPosts.forEachIndexed { index, _ -> useNewVersion[index] = true }
                updateList()
            }
        }
    }

    private inner class ViewHolder(view: View) : BaseRecyclerViewHolder(view) {
        private val modifiedDesignView = itemView.findViewById<TextView>(R.id.tvModifiedDesign)
        private val modifiedPostView = itemView.findViewById<TextView>(R.id.tvModifiedPost)
        private val designImage = itemView.findViewById<ImageView>(R.id.ivDesign)
        private val postImage = itemView.findViewById<ImageView>(R.id.ivPost)
        private val applyButton = itemView.findViewById<ImageView>(R.id.bApply)

        init {
            // Hands this row's apply button to updateScheduledPosts; each new holder sets it
            // again.
            updateScheduledPosts.cell.button.apply.set(applyButton)

            // Flips the flag for the clicked post, scrolls to its row and refreshes the submit
            // label.
            setClickAction(applyButton) { pos ->
                useNewVersion[pos] = !useNewVersion[pos]
                scrollTo(toAdapterPosition(pos))
                updateSubmitButton()
            }

            applyButton.setOnLongClickListener {
                // The long-press hint names the action a click would take: undo if the post is
                // marked, apply if not.
                showViewToastRes(it, if (useNewVersion[itemPosition]) R.string.undo else R.string.apply)
            }
        }

        override fun onPreBind(position: Int, item: Design) {
            // Finds the project page with the same id. Pings are addressed by page index plus one,
            // so the pending ping for that page is cancelled before rebinding.
            val index = project.pages.indexOfFirst { it.id == item.id }
            project.cancelPing(index + 1)
        }

        override fun bind(position: Int, item: Design) {
            val index = project.pages.indexOfFirst { it.id == item.id }
            // With no matching project page, the row is left unbound.
            val page = project.pages.getOrNull(index) ?: return
            val pageUrl = page.thumbUrl("/344/")

            // When marked, only the current page is shown, in the post slot, stamped with the
            // page's time. The design column is hidden.
            if (useNewVersion[position]) {
                applyButton.setIcon(R.drawable.ic_undo_24dp)
                modifiedDesignView.visibility = View.GONE
                designImage.visibility = View.GONE

                // Timestamps are in seconds, so they are multiplied by 1000 for Date's
                // milliseconds. For example, 1,700,000,000 becomes 1,700,000,000,000.
                modifiedPostView.text = Design.dateFormat.format(Date(page.timestamp * 1_000L))

                // Sizing waits for layout so the recycler's width and height are measured. Each
                // image targets half the list height and half its width plus 8dp.
                runAfterLayout {
                    // A failed load pings the project for this page only if the holder still shows
                    // the same position and the post is not processed. This keeps recycled rows
                    // and finished posts from pinging. A no-store project skips both disk and
                    // memory caching.
                    loadImage(
                        pageUrl,
                        postImage,
                        target = this,
                        creator = {
                            if (project.isNoStore)
                                it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                            it.fitPage(
                                page,
                                this,
                                width = recyclerView.width / 2 + dpToPx(8),
                                height = recyclerView.height / 2,
                                backgroundColor = activity?.let { a -> colorOf(a, R.color.image_loading_background) },
                                refresh = (this as ProjectScheduleComparisonActivity).processedPostIds.contains(item.id)
                            )
                        },
                        callback = { success ->
                            val activity = recycler as? ProjectScheduleComparisonActivity
                            if (activity != null && !success && itemPosition == position && !activity.processedPostIds.contains(item.id))
                                activity.project.pingAndNotify(activity, index + 1, page)
                        }
                    )
                }
            } else {
                // When unmarked, both columns are shown: the design slot gets the current page and
                // the post slot gets the post's own thumbnail, each with its own date.
                applyButton.setIcon(R.drawable.ic_arrow_forward_24dp)

                modifiedDesignView.visibility = View.VISIBLE
                designImage.visibility = View.VISIBLE

                modifiedDesignView.text = Design.dateFormat.format(Date(page.timestamp * 1_000L))
                modifiedPostView.text = Design.dateFormat.format(Date(item.timestamp * 1_000L))

                runAfterLayout {
                    // The sizing and background are shared by both loads. Only the refresh
                    // argument differs: the processed state for the page, and always true for the
                    // post.
                    val modification: Recycler<Design>.(RequestCreator, Boolean) -> Unit = { creator, alreadyProcessed ->
                        creator.fitPage(
                            page,
                            this,
                            width = recyclerView.width / 2 + dpToPx(8),
                            height = recyclerView.height / 2,
                            backgroundColor = activity?.let { a -> colorOf(a, R.color.image_loading_background) },
                            refresh = alreadyProcessed
                        )
                    }

                    loadImage(
                        pageUrl,
                        designImage,
                        target = this,
                        creator = {
                            modification(this, it, (this as ProjectScheduleComparisonActivity).processedPostIds.contains(item.id))
                        },
                        callback = { success ->
                            val activity = recycler as? ProjectScheduleComparisonActivity
                            if (activity != null && !success && itemPosition == position && !activity.processedPostIds.contains(item.id))
                                activity.project.pingAndNotify(activity, index + 1, page)
                        }
                    )
                    // The post's thumbnail always loads with refresh. It also skips the cache when
                    // its URL was invalidated, for example after a successful submit.
                    loadImage(
                        item.thumbUrl,
                        postImage,
                        target = this,
                        creator = {
                            it.withNoCacheIfInvalidated(item.thumbUrl)

                            modification(this, it, true)
                        }
                    )
                }
            }
        }
    }
}
