package com.dorderio.app.fragments

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.activity.UnlockSchedulerActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Design
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.hasSchedulerAccess as canSchedule
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.toRequestBody
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.base.gson
import com.dorderio.core.fragment.SectionedRecyclerScreenFragment
import com.dorderio.core.fragment.Transition
import com.dorderio.core.util.DateSerialization
import com.dorderio.core.util.alert
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R
import com.squareup.picasso.Picasso
import common.ScreenId
import dialogs.ScheduledPostOptions
import extensions.withArguments
import org.json.JSONArray
import org.json.JSONObject
import utils.setCallerId
import java.text.DateFormat
import java.util.Date

/**
 * The user's scheduled social posts (the SCHEDULE tab, "my posts"): the posts still to go out,
 * the next at the top, then those sent, by day. A post shows its page, its first time and its
 * networks; a tap offers to edit it, schedule a copy, post it now or delete it
 * (SCHEDULED_POST_OPTIONS). The button schedules a new post: the user picks the design among
 * their projects, then its page, networks and times (SchedulePostActivity). Scheduling needs the
 * scheduler: without it the button and the options open the unlock screen.
 *
 * The posts are fetched from the server (fetchScheduledPosts, [FetchPostsCallback]) and kept in
 * Cache.brandKitBrands.
 */
class Schedule : SectionedRecyclerScreenFragment<Design>() {

    override val screen: ScreenId = Screen.SCHEDULE

    override val layoutId: Int
        get() = R.layout.fragment_schedule

    /** The cached posts, in the list's order */
    override val cache: List<Design>
        get() = Cache.brandKitBrands ?: emptyList()

    /** Without cached posts the list fetches them, whatever their age */
    override val needsRefresh: Boolean
        get() = Cache.brandKitBrands == null || isDataTooOld()

    /** Posts dropped from the cache (after a change, or by another sign-in) are stale whatever their age */
    override fun isDataTooOld(dataKey: String): Boolean = Cache.brandKitBrands == null || super.isDataTooOld(dataKey)

    override val emptyTextRes: Int
        get() = R.string.no_scheduled_posts_yet

    /** The post whose options are open */
    private var pendingPost: Design? = null

    /** The id the options dialog reports back to; kept across recreation */
    private var callerId: Int = hashCode()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pendingPost = savedInstanceState?.getString("PENDING_POST")?.let { gson.fromJson(it, Design::class.java) }
        callerId = savedInstanceState?.getInt("CALLER_ID", callerId) ?: callerId
        registerToEventBus()
    }

    override fun onDestroy() {
        unregisterFromEventBus()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        pendingPost?.let { outState.putString("PENDING_POST", it.toJson()) }
        outState.putInt("CALLER_ID", callerId)
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        view?.findViewById<View>(R.id.bSchedule)?.setOnClickListener { scheduleNewPost() }
        updateFooter()
    }

    /** Fetches the posts; [FetchPostsCallback] caches and shows them */
    override fun fetchItems() {
        setLoading(true)
        setRefreshing()
        fetchScheduledPosts(activity, false, arrayOf(), FetchPostsCallback(this, null))
    }

    /** Shows the cached posts again (after they were fetched or changed) */
    override fun refresh() {
        setItems(cache)
    }

    /** The cached posts changed on the server: they are fetched again */
    fun notifyChanged() {
        if (Cache.brandKitBrands == null)
            doRefresh()
        else
            setItems(cache)
    }

    /** The fetch is over, whether it worked or not */
    fun onLoaded() {
        setLoading(false)
        setProgressVisibility(View.GONE)
        completeRefresh()
        updateFooter()
    }

    /** Shows the text of an empty schedule, or hides it */
    fun updateFooter() {
        val empty = cache.isEmpty() && !isLoading
        emptyView?.visibility = if (empty) View.VISIBLE else View.GONE
        (emptyView as? TextView)?.setText(emptyTextRes)
    }

    /** Shows the swipe refresh indicator */
    fun setRefreshing() = setRefreshing(true)

    /** Starts the activity [T] with the extras [params] */
    inline fun <reified T : Activity> startActivity(vararg params: Pair<String, Any?>) {
        val activity = activity ?: return
        val intent = Intent(activity, T::class.java)
        params.forEach { (key, value) ->
            when (value) {
                null -> Unit
                is String -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is Long -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is java.io.Serializable -> intent.putExtra(key, value)
                else -> intent.putExtra(key, gson.toJson(value))
            }
        }
        startActivity(intent)
    }

    /** The scheduler is a paid feature: without it, the unlock screen opens instead */
    private fun withScheduler(reason: String, block: () -> Unit) {
        if (canSchedule)
            block()
        else
            activity?.let { startActivity(Intent(it, UnlockSchedulerActivity::class.java).putExtra("argReason", reason)) }
    }

    /** Lets the user pick the design of a new post among their projects */
    private fun scheduleNewPost() = withScheduler("Schedule post from my posts") {
        val host = toolbarActivity ?: return@withScheduler
        val projects = Screen.USER_PROJECTS.create().withArguments("argScheduleFlow" to true)
        host.showScreen(projects, R.id.container, Transition.RIGHT, true)
    }

    /** The time the list places [post] at: its next time, else its last */
    private fun timeOf(post: Design): Date? {
        val now = Date()
        return post.dates.firstOrNull { it.after(now) } ?: post.dates.lastOrNull()
    }

    override fun getHeaderTitle(position: Int): String {
        val post = items.getOrNull(position) ?: return ""
        val time = timeOf(post)
        return when {
            post.isFailed -> getString(R.string.failed)
            time == null -> ""
            post.posted || !time.after(Date()) -> getString(R.string.sent)
            else -> DateFormat.getDateInstance(DateFormat.FULL).format(time)
        }
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_scheduled_post

    override fun createViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<Design> = PostViewHolder(v)

    override fun createHeaderViewHolder(v: View, viewType: Int): com.dorderio.core.base.recycler.ItemViewHolder<Design> = PostViewHolder(v)

    /** Offers what can be done with the post */
    override fun onItemClick(v: View, position: Int) {
        val post = items.getOrNull(position) ?: return
        val host = toolbarActivity ?: return
        pendingPost = post
        val options = DialogScreen.SCHEDULED_POST_OPTIONS.create()
        options.withArguments(ScheduledPostOptions.ARG_POST to post.toJson())
        options.setCallerId(callerId.toLong())
        host.showDialogFragmentDefaults(options)
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdPostScheduled" -> {
                Cache.brandKitBrands = null
                notifyChanged()
            }
            "cmdPostDeleted" -> (event.data as? Design)?.let { deleted ->
                Cache.brandKitBrands = Cache.brandKitBrands?.filter { it != deleted }
                setItems(cache)
                updateFooter()
            }
            "cmdExecuteAction" -> if (event.number == callerId) {
                val post = pendingPost ?: return
                when (event.data as? ScheduledPostOptions.Option) {
                    ScheduledPostOptions.Option.EDIT -> withScheduler("Edit scheduled post") {
                        EditCallback(this, post, false)(timeOf(post) ?: Date())
                    }
                    ScheduledPostOptions.Option.DUPLICATE -> withScheduler("Duplicate scheduled post") {
                        EditCallback(this, post, true)(Date())
                    }
                    ScheduledPostOptions.Option.POST_NOW -> withScheduler("Post now") { postNow(post) }
                    ScheduledPostOptions.Option.DELETE -> confirmDelete(post)
                    null -> Unit
                }
            }
        }
    }

    /** Moves the post's times that are still to come to now, so it goes out at once */
    private fun postNow(post: Design) {
        val ids = post.postIds.filterKeys { (_, time) -> time.after(Date()) }.values
        if (ids.isEmpty())
            return
        setProgressVisibility(View.VISIBLE)
        val body = JSONObject()
            .put("post_ids", JSONArray(ids.toList()))
            .put("edit_data", JSONObject().put("schedule_time", DateSerialization.dateFormat.format(Date())))
        FirestarterK<Any>(activity, "schedulepost/editpost", body.toRequestBody()) { PostNowCallback(this)(it) }
    }

    /** Deletes the post (every target and time of it) once the user confirms */
    private fun confirmDelete(post: Design) {
        alert(R.string.are_you_sure_you_want_to_delete_this_post_q) {
            positiveButton(R.string.action_delete) {
                setProgressVisibility(View.VISIBLE)
                val body = JSONObject().put("post_ids", JSONArray(post.postIds.values.toList()))
                FirestarterK<Any>(activity, "schedulepost/deletepost", body.toRequestBody()) { response ->
                    setProgressVisibility(View.GONE)
                    PostNowCacheCallback(this@Schedule)(response)
                }
            }
            negativeButton(android.R.string.cancel) {}
        }.showWithContentDescriptions()
    }

    /** A post: its page, its time, its networks and whether it went out */
    inner class PostViewHolder(itemView: View) : SectionViewHolder(itemView, true) {
        private val image: ImageView = itemView.findViewById(R.id.ivPost)
        private val time: TextView = itemView.findViewById(R.id.tvTime)
        private val targets: TextView = itemView.findViewById(R.id.tvTargets)
        private val status: TextView = itemView.findViewById(R.id.tvStatus)

        override fun bind(position: Int, item: Design) {
            time.text = timeOf(item)?.let { Design.formatDateTime(it, true) } ?: ""
            targets.text = item.socialTargets.joinToString(", ") { it.app.title }
            status.visibility = if (item.isFailed || item.posted) View.VISIBLE else View.GONE
            status.setText(if (item.isFailed) R.string.failed else R.string.sent)
            if (item.thumbUrl.isNotEmpty())
                Picasso.get().load(item.thumbUrl).fit().centerCrop().into(image)
            else
                image.setImageDrawable(null)
        }
    }
}
