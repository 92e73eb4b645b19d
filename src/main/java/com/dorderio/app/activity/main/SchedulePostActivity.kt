/*
 * Lets the user create, edit, duplicate or just view a scheduled social-media post for one page of
 * a project. onCreate reads the project and any existing post from the intent, or from saved
 * state, and sets the mode flags. It then fills the targets, boards and scheduledTimes collections
 * and opens the scheduled-times screen. onCreateView wires the text fields, preview and buttons,
 * and appendAll shows the link, caption and board inputs that the chosen targets need.
 * submitSchedule compares the chosen targets and times with the existing post and sends delete,
 * edit or create requests. Those requests share the pendingRequests counter and the failed flag
 * with deletePosts, and finishIfDone closes the activity once every request has answered.
 */
package com.dorderio.app.activity.main

import analytics.Analytics
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.*
import com.dorderio.app.utilities.tintDrawable as applyColor
import com.dorderio.app.utilities.toRequestBody as toJsonBody
import com.dorderio.core.util.getExtraSerialized as getJsonExtra
import com.dorderio.app.utilities.forwardFbActivityResult as onFacebookActivityResult
import com.dorderio.app.utilities.unregisterFbCallback as releaseFacebookCallbacks
import resources.isWhiteLabel
import com.dorderio.app.utilities.test.scheduler
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.app.model.isEmpty
import com.dorderio.app.fragments.refreshItems
import com.dorderio.core.base.recycler.refreshLayoutManager
import com.dorderio.core.base.recycler.update
import com.dorderio.core.base.recycler.fixOutOfBoundsViewMargin
import com.dorderio.core.util.*
import com.dorderio.core.view.CollapsingToolbarLayoutWithScrimListener
import com.dorderio.flyers.R
import com.facebook.CallbackManager
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import extensions.argumentsOf
import extensions.setIndexArgument
import extensions.setItemArgument
import ui.tinted
import resources.color as colorOf
import resources.drawable as drawableOf
import helpers.formatNumber
import resources.getString as formatString
import ui.doOnApplyInsets as onApplyInsets
import resources.getString as stringOf
import kotlinx.android.synthetic.main.activity_schedule_post.*
import com.dorderio.app.model.Design
import com.dorderio.app.model.SocialTarget
import org.jetbrains.anko.startActivityForResult
import org.json.JSONArray
import org.json.JSONObject
import org.threeten.bp.LocalDate
import ui.clearError
import java.util.Calendar
import java.util.Date
import kotlin.math.abs

class SchedulePostActivity : RecyclerActivity<SocialTarget>(), SocialTargetsHost, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Read from the "argProject" extra, falling back to an empty Project; onCreateView finishes
     * the activity unless its id is nonzero and it has pages.
     */
    lateinit var project: Project
    /**
     * The existing post from the "item" extra; null means a new post. With editing and duplicating
     * it picks the mode: null is new, editing is a queued post that is neither posted nor failed,
     * duplicating is a copy, and anything else is a read-only view of a posted or failed post.
     */
    internal var scheduledPost: Design? = null

    /**
     * Only set from the "DATE" extra on the new or duplicate path in onCreate, and then passed on
     * to the scheduled-times screen.
     */
    private var date: LocalDate? = null

    /**
     * Reset to null when the target picker returns a newly added target, and trimmed when targets
     * are dropped or re-added through onTargetsAddedOrUpdated.
     */
    internal var removedTargets: MutableSet<SocialTarget>? = null

    /**
     * If set, this Activity will handle editing of a queued post instead of creating a new one
     */
    private var editing: Boolean = false

    /**
     * Restored from saved state before the intent extra, and switched on by the duplicate button;
     * editing is always false while this is true.
     */
    private var duplicating: Boolean = false

    /**
     * True when editing and the page was modified after the post was last updated, meaning a newer
     * design than the queued image exists; it feeds canApplyChanges.
     */
    private var timeInFuture: Boolean = false

    /**
     * Set by the apply button; submitSchedule then sends regenerate_image "1". It is saved in
     * onSaveInstanceState so a recreated activity keeps the choice.
     */
    private var useNewVersion: Boolean = false

    /**
     * Blocks a second apply or delete while a request runs; setProcessing(0) sets it and
     * finishIfDone or the delete callback clears it.
     */
    internal var processing: Boolean = false

    /**
     * submitSchedule starts failed at true and pendingRequests at 1. Each finished request
     * decrements the count under a lock, and any successful response sets failed to false;
     * finishIfDone acts once the count drops below 1.
     */
    internal var failed = false
    internal var pendingRequests = 0

    /**
     * Pinterest board choices, matched to targets by targetId; the cmdBoardSelected handler
     * replaces an existing entry for the same targetId rather than adding a second one.
     */
    val boards = ArrayList<Design.DesignItem>()

    /**
     * Ordered to match the scheduled-times screen, whose add, edit and remove events address this
     * list by index.
     */
    internal val scheduledTimes = ArrayList<Calendar>()
    /**
     * A LinkedHashSet keeps the selection order and ignores duplicate targets.
     */
    val targets = LinkedHashSet<SocialTarget>()
    override val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * Example: editing true, timeInFuture true and useNewVersion false gives true. After the user
     * taps apply, useNewVersion becomes true, so this turns false and the apply controls go away.
     */
    private val canApplyChanges get() = editing && timeInFuture && !useNewVersion

    private fun isPinterest(app: App): Boolean = app == App.PINTEREST

    /**
     * The target is passed as JSON in the dialog's item argument; the chosen board comes back as a
     * cmdBoardSelected event.
     */
    fun openBoardPicker(target: SocialTarget) {
        val fragment = DialogScreen.BOARD_PICKER.create()
        setItemArgument(fragment, target.toJson())
        showDialog(fragment)
    }

    /**
     * Returns true when the text exceeds the limit of any network that has a selected target. For
     * every network except Pinterest, a non-empty link costs its length plus one separator.
     * Example: limit 280 and a 23-character link leave 256, so a 300-character text sets the error
     * and the counter shows 44.
     */
    fun checkCharacterLimits(text: String = etText.textValue(), manual: Boolean = true): Boolean {
        val limits = SocialTarget.characterLimits
            .filter { (app, _) -> targets.any { it.app == app } }
            .map { (app, limit) ->
                var remaining = limit
                if (!isPinterest(app) && etLink.textValue().isNotEmpty())
                    remaining = remaining - etLink.textValue().length - 1
                Pair(app, remaining)
            }

        if (limits.isNotEmpty()) {
            tvCharactersLeft.visibility = View.VISIBLE
            // The counter always reflects the first network in the filtered list, even when
            // several networks are selected.
            tvCharactersLeft.text = formatNumber(abs(limits.first().second - text.length))

            // The first network whose budget is exceeded marks the field and returns early, so
            // later networks are not reported.
            limits.firstOrNull { text.length > it.second }?.let { (app, limit) ->
                tvCharactersLeft.setBackgroundResource(R.drawable.error_rectangle_gray_stroke_rounded)
                etText.error = formatString(R.string.text_must_not_exceed_d1_symbols_for_s2, limit, app.displayName)
                return true
            }

            // Only a manual check resets the counter background and clears the field error.
            if (manual) {
                tvCharactersLeft.setBackgroundResource(R.drawable.gray_rectangle_stroke_rounded)
                clearError(etText)
            }

            return false
        }

        // No selected network has a known limit, so the counter is hidden.
        tvCharactersLeft.visibility = View.GONE
        return false
    }

    /**
     * canvasSize fits the post's stored size into the screen height minus the toolbar. The first
     * branch previews the project page, for a new, duplicated or still-queued post. The other
     * branch shows the rendered image of a posted or failed post, or of an edited post whose page
     * was not found.
     */
    fun loadPreview(cache: Boolean = false, fade: Boolean = false) {
        val point = screenSize
        val canvasSize = scheduledPost?.size?.let {
            fitSize(
                Size(it.width, it.height),
                Size(point.x.toFloat(), (point.y - ToolbarActivity.toolbarHeight).toFloat())
            )
        }

        if ((selectedPosition >= 0 || !editing)
            && (duplicating || scheduledPost.let { it == null || !it.isPosted && !it.isFailed })
        ) { // Editing or new
            val index = selectedPosition
            val page = project.pages.getOrNull(index)

            // When canApplyChanges holds, the page is fitted into half the screen width, because
            // ivPost shows the queued image in the same preview area.
            val designSize = page?.let {
                fitSize(
                    Size(it.width.toFloat(), it.height.toFloat()),
                    Size(
                        (if (canApplyChanges) point.x / 2 else point.x).toFloat(),
                        (point.y - ToolbarActivity.toolbarHeight).toFloat()
                    ),
                    1f
                )
            }

            // The cache flag marks the first load from onCreateView. With a newer design pending,
            // the queued image goes into ivPost; otherwise the layout collapses to the
            // single-image form.
            if (cache) {
                if (canApplyChanges) {
                    val cachedPreviewSize = canvasSize ?: designSize
                    val creator = load(scheduledPost!!.imageUrl)

                    // A zero or missing size falls back to fitInside, so no zero-sized placeholder
                    // or resize is requested.
                    if (cachedPreviewSize != null && cachedPreviewSize.width > 0f && cachedPreviewSize.height > 0f) {
                        creator.withPlaceholder(placeholderFor(this, cachedPreviewSize))
                        creator.resizeTo(cachedPreviewSize.width, cachedPreviewSize.height)
                    } else
                        creator.fitInside()

                    creator.stableKey(scheduledPost!!.imageUrl).into(ivPost)
                } else
                    setPreviewLayout(cache)
            }

            if (page != null) {
                val creator = load(page.thumbnailUrl("/344/"))

                // Local projects are not stored in Picasso's memory or disk caches, so each load
                // fetches the current page render.
                if (project.isLocal)
                    creator.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                // Non-null here because designSize is derived from page, which this block has just
                // checked.
                val size = designSize!!

                // A fitted size of zero falls back to 300 by 150 so the request always has a
                // positive target size.
                creator.withPlaceholder(placeholderFor(this, size), fade)
                    .resizeTo(
                        if (size.width > 0f) size.width else 300f,
                        if (size.height > 0f) size.height else 150f
                    )
                    .loadInto(ivDesign, this) { }
            }
        } else {
            // Preview a queued post
            val post = scheduledPost!!

            ivDesign.adjustViewBounds = true

            if (cache)
                setPreviewLayout(cache)

            // With a usable canvas size the image loads straight away. Otherwise it is first
            // fetched and then loaded by its URL as stable key, without a resize.
            if (canvasSize != null && canvasSize.width > 0f && canvasSize.height > 0f) {
                load(post.imageUrl)
                    .withPlaceholder(placeholderFor(this, canvasSize))
                    .resizeTo(canvasSize.width, canvasSize.height)
                    .stableKey(post.imageUrl)
                    .into(ivDesign)
                return
            }

            load(post.imageUrl).fetchFor(this) {
                load(post.imageUrl).stableKey(post.imageUrl).into(ivDesign)
            }
        }
    }

    /**
     * selectedPosition becomes the index of the page whose id matches the post's designId, or -1
     * when none matches.
     */
    override fun onCreateView(savedInstanceState: Bundle?) {
        scheduledPost?.let { scheduledPost ->
            selectedPosition = project.pages.indexOfFirst { it.id == scheduledPost.designId }
        }

        if (scheduledPost == null)
            setTitle(R.string.new_post)
        else if (editing)
            setTitle(R.string.edit_post)
        else if (duplicating)
            setTitle(R.string.action_duplicate)
        else
            title = null

        super.onCreateView(savedInstanceState)
        loadItems()

        scheduler.socialAccountList.set(recyclerView)
        scheduler.button.schedulePost.set(bSubmit)
        scheduler.button.applyChanges.set(bApply)
        scheduler.textField.text.set(etText)
        scheduler.textField.board.set(etBoard)
        scheduler.textField.link.set(etLink)
        scheduler.textField.caption.set(etCaption)
        scheduler.button.clearCaption.set(bClearCaption)

        // The screen needs a saved project with pages and a cached account; otherwise the activity
        // closes straight away.
        if (project.id != 0L && project.pages.isNotEmpty() && Cache.hasAccount()) {
            // The preview is pulled up under the status bar by a negative top margin equal to the
            // top inset.
            sv.onApplyInsets { insets ->
                (clPreview.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                    -insets.systemWindowInsetTop

                clPreview.requestLayout()

                setTopInset(insets.systemWindowInsetTop)
            }

            scheduledPost?.let { scheduledPost ->
                if (savedInstanceState == null) {
                    etText.setText(scheduledPost.text)
                    etCaption.setText(scheduledPost.caption)

                    // Outside editing, the link is copied only when the post had a Pinterest
                    // target; when editing, it is always copied.
                    if (!editing) {
                        if (scheduledPost.targets.any { isPinterest(it.app) })
                            etLink.setText(scheduledPost.link)
                    } else
                        etLink.setText(scheduledPost.link)

                    etBoard.setText(scheduledPost.boards.firstOrNull()?.name)
                }

                // Read-only mode for posted or failed posts: inputs are disabled and the post time
                // is shown with either the success or the failure row.
                if (!editing && !duplicating) {
                    etText.isEnabled = false
                    etCaption.isEnabled = false
                    etLink.isEnabled = false
                    etBoard.isEnabled = false

                    tvTime.text = scheduledPost.timeText
                    tvTime.visibility = View.VISIBLE

                    if (scheduledPost.isPosted) {
                        llSuccess.visibility = View.VISIBLE
                    } else {
                        llFailure.visibility = View.VISIBLE
                    }
                }
            }

            // No page matches, so a message is shown with the single-image layout.
            if (selectedPosition < 0) {
                tvMessage.visibility = View.VISIBLE
                setPreviewLayout(true)
            } else {
                // The scheduledPost!! is reached only when editing is true, which onCreate allows
                // only for a non-null post. Example: updatedAt earlier than the page's modifiedAt
                // makes this true and offers apply.
                timeInFuture = editing && !useNewVersion &&
                    scheduledPost!!.updatedAt < project.pages[selectedPosition].modifiedAt
            }

            loadPreview(true)

            etText.onTextChanged {
                checkCharacterLimits(it.toString())
            }
            etLink.onTextChanged {
                checkCharacterLimits()
            }

            // Touching the board field opens the picker for the first Pinterest item instead of
            // the keyboard; returning true consumes the touch.
            etBoard.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    items.firstOrNull { it.app == App.PINTEREST }?.let { target ->
                        openBoardPicker(target)
                    }
                    v.performClick()

                    true
                } else false
            }

            bClearCaption.setOnClickListener {
                etCaption.setText(null)
            }

            bApply.contentDescription(R.string.apply)
            // Switches to the new design: the side image is removed, the preview reloads from the
            // page, and the menu is rebuilt so the apply item hides.
            bApply.setOnClickListener {
                if (!processing && canApplyChanges) {
                    useNewVersion = true
                    setPreviewLayout(false)
                    loadPreview()
                    invalidateOptionsMenu()
                }
            }

            bSubmit.contentDescription(R.string.schedule_post)
            bSubmit.setOnClickListener(SchedulePostActivityOnCreateView9(this))

            // Read-only mode offers duplicate instead of submit.
            if (scheduledPost != null && !duplicating && !editing) {
                bDuplicate.show()
                bDuplicate.contentDescription(R.string.action_duplicate)
                // Turns the read-only view into a duplicate in place. It removes the "item" extra,
                // re-enables the inputs, clears the link unless a Pinterest target is selected,
                // and opens the scheduled-times screen. It then detaches its own listeners so the
                // switch happens only once.
                bDuplicate.setOnClickListener {
                    editing = false
                    duplicating = true
                    bDuplicate.hide()
                    bSubmit.show()
                    intent.removeExtra("item")
                    restoredItem = null

                    etText.isEnabled = true
                    etCaption.isEnabled = true
                    etLink.isEnabled = true
                    etBoard.isEnabled = true

                    if (targets.none { isPinterest(it.app) })
                        etLink.setText(null)

                    tvTime.visibility = View.GONE
                    llSuccess.visibility = View.GONE
                    llFailure.visibility = View.GONE

                    setTitle(R.string.action_duplicate)
                    invalidateOptionsMenu()
                    refreshItems()

                    val fragment = Screen.SCHEDULED_TIMES.create()
                    setIndexArgument(fragment, 1)
                    showFragment(fragment, R.id.container)

                    bDuplicate.setOnClickListener(null)
                    bDuplicate.setOnLongClickListener(null)
                }
            } else
                bSubmit.show()
        } else
            finish()
    }

    /**
     * A copy, so the list shown by the recycler does not share storage with targets.
     */
    override val initialItems: List<SocialTarget> get() = targets.toMutableList()

    /**
     * Types come from getItemViewType: 1 is the trailing add button, 2 is the empty-state add
     * button, anything else is a target.
     */
    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<SocialTarget> = when (viewType) {
        1 -> AddAccountHolder(view)
        2 -> AddEmptyHolder(view)
        else -> TargetHolder(view)
    }

    /**
     * Example: a new post with two targets plus the add placeholder has positions 0 and 1 as type
     * 0 and position 2 as type 1. In read-only mode every position is type 0.
     */
    override fun getItemViewType(position: Int) = when {
        isEmpty -> 2
        (scheduledPost != null && !duplicating && !editing) || position != items.lastIndex -> 0
        else -> 1
    }

    override fun getItemLayoutRes(viewType: Int) = when (viewType) {
        1 -> R.layout.item_social_page_add
        2 -> R.layout.item_social_page_add_empty
        else -> R.layout.item_social_page
    }

    override val layoutResId: Int get() = R.layout.activity_schedule_post

    /**
     * Existing posts, unless being duplicated, get the apply and delete menu; otherwise the
     * resource id is 0.
     */
    override fun getMenuResId(): Int = if (scheduledPost != null && !duplicating) R.menu.apply_and_delete else 0

    /**
     * Example: a full width of 1080 gives (1080 - 24) / 56 = 18 columns; the empty state uses one
     * column.
     */
    override val defaultSpan: Int
        get() = if (isEmpty) 1 else (fullScreenSize.x - 24) / 56

    override val isPagingEnabled get() = false

    /**
     * A list holding only the App.THIS add placeholder also counts as empty.
     */
    override fun isEmpty(): Boolean = super.isEmpty() || items.singleOrNull()?.app == App.THIS

    override val isItemSelectable get() = true

    @SuppressLint("ClickableViewAccessibility")
    override fun appendAll(list: Collection<SocialTarget>?) {
        val wasEmpty = isEmpty

        if (list != null) {
            val linkVisibility = if (editing && scheduledPost!!.link.isNotEmpty() || list.any { isPinterest(it.app) })
                View.VISIBLE
            else
                View.GONE

            vDividerLink?.visibility = linkVisibility
            etLink?.visibility = linkVisibility

            val captionVisibility = if (list.any { it.app == App.LINKEDIN }) View.VISIBLE else View.GONE

            vDividerCaption?.visibility = captionVisibility
            llCaptionNetworks?.visibility = captionVisibility
            rlCaption?.visibility = captionVisibility

            // The default caption is filled only when the caption row shows and is still empty.
            if (captionVisibility == View.VISIBLE && etCaption?.textValue()?.isEmpty() == true)
                etCaption?.setText(R.string.posted_by_the_dorderio_scheduling_engine_check_it_out_at_dorderio_com)

            val pinterestTargets = list.filter { it.app == App.PINTEREST }

            llBoardNetworks?.visibility = if (pinterestTargets.isNotEmpty()) View.VISIBLE else View.GONE
            // One Pinterest target uses etBoard; several get one inflated row each in
            // llMultipleBoards, which is rebuilt on every call and pre-filled from boards.
            etBoard?.visibility = if (pinterestTargets.size == 1) View.VISIBLE else View.GONE
            llMultipleBoards?.removeAllViews()

            if (pinterestTargets.size > 1) {
                for (target in pinterestTargets) {
                    llMultipleBoards?.inflate(R.layout.item_additional_board)?.let { view ->
                        view.findViewById<TextView>(R.id.tvProfileName).text = target.name

                        val board = view.findViewById<TextView>(R.id.etAdditionalBoard)
                        boards.firstOrNull { it.targetId == target.id }?.let {
                            board.text = it.name
                        }

                        // In read-only mode the board rows can't be changed.
                        if (!editing && !duplicating)
                            board.isEnabled = false
                        else
                            board.setOnTouchListener { v, event ->
                                if (event.action == MotionEvent.ACTION_UP) {
                                    openBoardPicker(target)
                                    v.performClick()

                                    true
                                } else false
                            }

                        llMultipleBoards?.addView(view)
                    }
                }
            }
        }

        // Outside read-only mode, and with a page selected, an App.THIS placeholder is appended
        // last; getItemViewType turns that last position into the add button.
        super.appendAll(
            if (selectedPosition >= 0 && list != null && (scheduledPost == null || duplicating || editing))
                list + SocialTarget(App.THIS, "add", "", token = "")
            else
                list
        )

        // defaultSpan depends on isEmpty, so the layout manager is rebuilt when the empty state
        // flips.
        if (wasEmpty != isEmpty)
            refreshLayoutManager()

        checkCharacterLimits()
    }

    /**
     * Outside read-only mode, this opens the target picker with request code 9104, passing the
     * post and the current targets as JSON; onActivityResult reads the selection back.
     */
    override fun onItemClick(v: View, position: Int) {
        if (scheduledPost != null && !duplicating && !editing)
            v.toast(items[position].name)
        else
            startActivityForResult<SocialTargetPickerActivity>(
                9104,
                "item" to scheduledPost?.toJson(),
                "TARGETS" to toJsonString(targets, object : TypeToken<Set<SocialTarget>>() {})
            )
    }

    /**
     * The last position is skipped. Targets that are neither linkable nor publishable show the
     * reminders text instead of their name.
     */
    override fun onItemLongClick(view: View, position: Int) {
        items[position].let {
            if ((selectedPosition >= 0 || items.size != 1) && position != items.lastIndex) {
                if (!it.app.isLinkable && !it.app.isPublishable)
                    view.toastRes(R.string.reminders)
                else
                    view.toast(it.name)
            }
        }
    }

    override fun onTargetDeleted(target: SocialTarget) = super<SocialTargetsHost>.onTargetsDeleted(listOf(target))

    /**
     * Only resId 0 starts processing with a progress dialog; any other value dismisses the dialog.
     */
    override fun setProcessing(resId: Int) {
        processing = resId == 0

        if (processing)
            showProgress(R.string.processing)
        else
            dismissDialog()
    }

    /**
     * Apply visibility flips only when the offset crosses -4. Example: going from 0 to -10 hides
     * the floating apply button, and the menu is rebuilt so onCreateOptionsMenu shows the apply
     * item instead.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        val showHideApply = canApplyChanges &&
            (appBarOffset < -4 && verticalOffset >= -4 ||
                appBarOffset >= -4 && verticalOffset < -4)

        appBarOffset = verticalOffset
        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)

        if (showHideApply) {
            if (verticalOffset < -4)
                bApply.hide()
            else
                bApply.show()

            invalidateOptionsMenu()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The apply menu item reuses the floating button's click handler.
            R.id.apply -> bApply.callOnClick()
            R.id.delete -> {
                // Deletes every post id of the post. On success it removes the post from the
                // cached list, posts cmdPostDeleted and finishes. On failure it shows the
                // connection error only if a dialog was actually dismissed; processing is reset
                // either way.
                if (!processing && !noConnection()) {
                    setProcessing(0)

                    deletePosts(scheduledPost!!.postIds.values) { success ->
                        if (success) {
                            Cache.scheduledPosts?.removeAll { it == scheduledPost }
                            toastMessageRes(R.string.finished)
                            Event("cmdPostDeleted", scheduledPost).post(0L)
                            finish()
                        } else if (dismissDialog())
                            showConnectionError()

                        processing = false
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override val isAppBarLiftOnScroll get() = true

    /**
     * The apply item is visible exactly when the bar is collapsed past -4, the opposite of the
     * floating apply button.
     */
    override fun onCreateOptionsMenu(menu: Menu?) = super.onCreateOptionsMenu(menu).also {
        // Toggled by AppBarLayout.OnOffsetChangedListener
        menu?.findItem(R.id.apply)?.isVisible = canApplyChanges && appBarOffset < -4
    }

    /**
     * If the picker returned any target not already chosen, removedTargets is reset and a pending
     * side-by-side preview collapses. Otherwise only the unselected targets are dropped from
     * removedTargets. Then targets is replaced and the list rebuilt.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9104) {
            data?.getJsonExtra("TARGETS", object : TypeToken<Set<SocialTarget>>() {})?.let { selection ->
                if ((selection - targets).isNotEmpty()) {
                    removedTargets = null
                    if (canApplyChanges)
                        setPreviewLayout(false)
                } else {
                    removedTargets?.removeAll(targets - selection)
                }

                targets.clear()
                targets.addAll(selection)

                appendAll(selection)
            }
        } else {
            // Other results go to the superclass and the Facebook callback manager, and are
            // broadcast with the request code as position and the result code as data.
            super.onActivityResult(requestCode, resultCode, data)
            onFacebookActivityResult(callbackManager, requestCode, resultCode, data)

            Event("cmdSchedulerOnActivityResult", position = requestCode, data = resultCode, intent = data).post(0L)
        }
    }

    /**
     * All state below is filled before super.onCreate runs; the scheduled-times screen is created
     * after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        project = intent.extras?.getJson("argProject", object : TypeToken<Project>() {}) ?: Project()

        scheduledPost = intent.extras?.getJson("item", object : TypeToken<Design>() {})

        // Saved state takes priority over the intent extra.
        duplicating = savedInstanceState?.getBoolean("DUPLICATING") ?: intent.getBooleanExtra("DUPLICATING", false)
        // Editing is true only for a non-duplicated post that is neither posted nor failed.
        editing = !duplicating && scheduledPost?.run {
            !isPosted && !isFailed
        } == true

        useNewVersion = savedInstanceState?.getBoolean("USE_NEW_VERSION", useNewVersion) ?: useNewVersion

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("BOARDS"))
                boards += savedInstanceState.getJson("BOARDS", object : TypeToken<List<Design.DesignItem>>() {})
                    ?: emptyList()

            if (savedInstanceState.containsKey("TARGETS"))
                targets += savedInstanceState.getJson("TARGETS", object : TypeToken<Set<SocialTarget>>() {})
                    ?: emptySet()

            if (savedInstanceState.containsKey("TIMES"))
                scheduledTimes += savedInstanceState.getStringArray("TIMES")!!.map {
                    Calendar.getInstance().apply {
                        // Parsed with the same DateSerialization.dateFormat that
                        // onSaveInstanceState uses to write the strings.
                        time = DateSerialization.dateFormat.parse(it)!!
                    }
                }
        } else if (scheduledPost != null && !duplicating) {
            // For an existing post, targets are copied when editing or when reuseTargets() is
            // true; times are copied only when editing.
            if (editing || reuseTargets()) {
                targets.addAll(scheduledPost!!.targets)

                if (editing) {
                    scheduledTimes += scheduledPost!!.times
                        .map { date ->
                            Calendar.getInstance().apply {
                                time = date
                            }
                        }
                }

                // Find any board information from the scheduled post if we are adding to that network
                boards.addAll(
                    scheduledPost!!.boards
                        .filter { board -> targets.any { it.id == board.targetId } })
            }
        } else {
            // Now plus 20 minutes, rounded by Design.roundTime; duplicated times at or before this
            // are dropped.
            val nowPlus20m = Calendar.getInstance().apply {
                add(Calendar.MINUTE, 20)
                Design.roundTime(this)
            }.time

            // The page comes from the "index" extra, or else from the post's designId;
            // selectedPosition is -1 when neither matches.
            val page = project.pages.getOrNull(intent.getIntExtra("index", -1))
                ?: project.pages.find {
                    it.id == scheduledPost?.designId
                }
            selectedPosition = page?.let { project.pages.indexOf(it) } ?: -1

            // Example: a duplicated post with one time yesterday and one tomorrow keeps only
            // tomorrow's time.
            if (duplicating && scheduledPost != null) {
                targets += scheduledPost!!.targets
                scheduledTimes += scheduledPost!!.times
                    .filter { it.after(nowPlus20m) }
                    .map { date ->
                        Calendar.getInstance().apply {
                            time = date
                        }
                    }
            } else {
                // For a new post, the network is guessed from the page's social key. It checks
                // whether the key contains an App name, or whether the cached account's network
                // name is in an App key, with "_fb_" as a Facebook fallback. Every cached target
                // of that app is then preselected.
                val identifier = if (isWhiteLabel())
                    page?.socialKey
                else
                    page?.socialKeyFor(project, false)

                val networkName = identifier?.let {
                    Cache.accounts()
                        .find { it.id == identifier }
                        ?.networkName
                }

                identifier?.let {
                    App.values().find {
                        identifier.contains(it.name, true) || networkName != null && it.key.contains(networkName, true)
                    } ?: if (identifier.contains("_fb_", true))
                        App.FACEBOOK
                    else
                        null
                }?.let { target ->
                    targets += cachedTargets().filter { it.app == target }
                }
            }

            scheduledPost?.let {
                boards.addAll(
                    it.boards
                        .filter { board -> targets.any { target -> target.id == board.targetId } })
            }

            date = intent.getSerializableExtra("DATE") as? LocalDate
        }

        super.onCreate(savedInstanceState)

        (collapsingToolbar as? CollapsingToolbarLayoutWithScrimListener)?.setScrimListener { setLightStatusBar(!it) }

        // On first creation, outside read-only mode, the scheduled-times screen opens with the
        // current times serialized as strings and the optional date.
        if (savedInstanceState == null && (scheduledPost == null || duplicating || editing)) {
            val scheduledTimesScreen = Screen.SCHEDULED_TIMES.create()
            setIndexArgument(scheduledTimesScreen, 1)

            argumentsOf(scheduledTimesScreen).putStringArray("TIMES", scheduledTimes
                .map { DateSerialization.dateFormat.format(it.time) }
                .toTypedArray())

            date?.let {
                argumentsOf(scheduledTimesScreen).putSerializable("DATE", it)
            }

            showFragment(scheduledTimesScreen, R.id.container)
        }
    }

    override fun onDestroy() {
        releaseFacebookCallbacks(callbackManager)
        super.onDestroy()
    }

    /**
     * Hides ivPost and the apply button so ivDesign stands alone. With true, only the layout
     * params are changed so ivDesign's end attaches to the parent. With false, a ConstraintSet
     * reattaches bottom, start and end to the parent and is applied at once.
     */
    private fun setPreviewLayout(brieflyHideSingleImage: Boolean) {
        bApply.hide()
        ivPost.visibility = View.GONE

        if (brieflyHideSingleImage) {
            (ivDesign.layoutParams as ConstraintLayout.LayoutParams).apply {
                endToStart = ConstraintLayout.LayoutParams.UNSET
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            }
        } else {
            ConstraintSet().apply {
                clone(clPreview)
                connect(R.id.ivDesign, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(R.id.ivDesign, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
                connect(R.id.ivDesign, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
                applyTo(clPreview)
            }
        }
    }

    /**
     * Compares the post with the current state when editing. removed is old targets no longer
     * chosen, deleted is old targets still chosen, and added is new targets; the times split the
     * same way into delete, keep and add. Example: old {A,B} at {t1,t2}, new {B,C} at {t2,t3}
     * gives removed {A}, deleted {B}, added {C}, timesToDelete {t1}, timesToKeep {t2}, timesToAdd
     * {t3}. For a new post, added and timesToAdd hold everything.
     */
    internal fun submitSchedule(caption: String, link: String, text: String) {
        failed = true
        pendingRequests = 1
        setProcessing(0)

        val previousTimes = if (editing)
            scheduledPost!!.times
        else
            emptySet<Date>()

        val times = scheduledTimes.map { it.time }

        val removed = if (editing)
            scheduledPost!!.targets.filter { target ->
                target !in targets
            }
        else
            emptyList<SocialTarget>()

        val deleted = if (editing)
            scheduledPost!!.targets.filter { target ->
                target in targets
            }
        else
            emptyList<SocialTarget>()

        val added: Collection<SocialTarget> = if (editing)
            targets.filter { target ->
                target !in scheduledPost!!.targets
            }
        else
            targets

        val timesToDelete = if (editing)
            scheduledPost!!.times.filter { time ->
                time !in times
            }
        else
            emptyList<Date>()

        val timesToKeep = if (editing)
            scheduledPost!!.times.filter { time ->
                time in times
            }
        else
            emptyList<Date>()

        val timesToAdd = if (editing)
            times.filter { time ->
                time !in previousTimes
            }
        else
            times

        // Nothing new to create, so the post is updated in place. Posts keyed by a removed target
        // or dropped time are deleted, and those keyed by a kept target or kept time are edited.
        if (added.isEmpty() && timesToAdd.isEmpty()) {
            if (removed.isNotEmpty() || timesToDelete.isNotEmpty()) {
                pendingRequests++
                deletePosts(scheduledPost!!.postIds.filterKeys { (target, time) ->
                    target in removed || time in timesToDelete
                }.values, null)
            }

            if (deleted.isNotEmpty() || timesToKeep.isNotEmpty()) {
                val post = scheduledPost!!

                val editPosts = post.postIds.filterKeys { (target, time) ->
                    target in deleted || time in timesToKeep
                }.values

                val theProjectPage = project.pages.find {
                    it.id == post.designId
                }

                // Nothing changed and no regeneration asked, so only the initial count is
                // released; a pending delete still keeps the activity open until its own callback.
                if (!useNewVersion && caption == post.caption && link == post.link && text == post.text) {
                    synchronized(this) {
                        pendingRequests--
                    }
                    finishIfDone()
                    return
                }

                val joParams = JSONObject().apply {
                    put("post_ids", JSONArray().apply {
                        editPosts.forEach { put(it) }
                    })

                    put("regenerate_image", if (useNewVersion) "1" else "0")

                    // edit_data is sent only when the caption, link or text changed.
                    if (caption != post.caption || link != post.link || text != post.text) {
                        put("edit_data", JSONObject().apply {
                            put("additional_data", JSONObject().apply {
                                if (caption.isNotEmpty())
                                    put("caption", caption)

                                if (link.isNotEmpty())
                                    put("link", link)

                                put("text", text)

                                theProjectPage?.let { page ->
                                    put("design_dimensions", JSONObject().apply {
                                        listOf(page).forEach {
                                            put(it.id.toString(), JSONObject().apply {
                                                put("width", convertToPixels(it.unit, it.width.toFloat()))
                                                put("height", convertToPixels(it.unit, it.height.toFloat()))
                                            })
                                        }
                                    })
                                }
                            })
                        })
                    }
                }

                FirestarterK(this, "schedulepost/editpost", joParams.toJsonBody()) { response ->
                    if (response.code == 200)
                        failed = false

                    synchronized(this) {
                        pendingRequests--
                    }
                    finishIfDone()
                }
                return
            }

            // No post is left to edit, so only the initial count is released; a delete issued
            // above still reports through finishIfDone.
            pendingRequests--
        } else {
            // Something new is added, so every old post for any old target or time is deleted and
            // the whole schedule is recreated.
            if (removed.isNotEmpty() || deleted.isNotEmpty() || timesToDelete.isNotEmpty() || timesToKeep.isNotEmpty()) {
                pendingRequests++
                deletePosts(scheduledPost!!.postIds.filterKeys { (target, time) ->
                    target in removed || target in deleted || time in timesToDelete || time in timesToKeep
                }.values, null)
            }

            Analytics.logEvent("Scheduled new post", "targets" to targets.size.toString())

            // Requires selectedPosition to point at a page.
            val theProjectPage = project.pages[selectedPosition]

            val joParams = JSONObject().apply {
                put("project_id", theProjectPage.collection)
                put("design_id", theProjectPage.id)
                put("schedule_times", JSONArray().apply {
                    scheduledTimes.forEach { put(DateSerialization.dateFormat.format(it.time)) }
                })
                put("targets", JSONArray().apply {
                    // One entry per target, with its network type, id, token and secret, the
                    // shared text fields, the page size in pixels, post_to_page and any chosen
                    // board.
                    targets.forEach { target ->
                        put(JSONObject().apply {
                            put("social_network_type", target.app.toSerialName())

                            if (target.id.isNotEmpty())
                                put("social_network_id", target.id)

                            if (target.token.isNotEmpty()) {
                                put("access_token", JSONObject().apply {
                                    put("token", target.token)
                                    if (target.secret != null)
                                        put("secret", target.secret)
                                })
                            }

                            put("additional_data", JSONObject().apply {
                                if (caption.isNotEmpty())
                                    put("caption", caption)

                                if (link.isNotEmpty())
                                    put("link", link)

                                put("text", text)

                                put("design_dimensions", JSONObject().apply {
                                    listOf(theProjectPage).forEach {
                                        put(it.id.toString(), JSONObject().apply {
                                            put("width", convertToPixels(it.unit, it.width.toFloat()))
                                            put("height", convertToPixels(it.unit, it.height.toFloat()))
                                        })
                                    }
                                })

                                put("post_to_page", if (target.postToPage) "1" else "0")

                                boards.firstOrNull { it.targetId == target.id }?.let {
                                    put("board_id", it.boardId)
                                    put("board_name", it.name)
                                }
                            })
                        })
                    }
                })
            }

            FirestarterK(this, "schedulepost/", joParams.toJsonBody()) { response ->
                if (response.code == 200)
                    failed = false

                synchronized(this) {
                    pendingRequests--
                }
                finishIfDone()
            }
        }
    }

    /**
     * With a callback, the caller handles the result and the counters are left alone. Without one,
     * the request counts in pendingRequests: success clears failed, and failure shows a toast
     * unless there is no connection.
     */
    private fun deletePosts(postIds: Collection<String>, callback: ((success: Boolean) -> Unit)?) {
        val joParams = JSONObject().put("post_ids", JSONArray().apply {
            postIds.forEach { put(it) }
        })

        FirestarterK(this, "schedulepost/deletepost", joParams.toJsonBody()) { response ->
            val success = response.code == 200

            if (callback != null) {
                callback(success)
            } else {
                when {
                    success -> failed = false
                    !noConnection() -> toastMessage(
                        stringOf(R.string.terrible_failure) + "\n" + stringOf(R.string.please_try_again_soon)
                    )
                }

                synchronized(this) {
                    pendingRequests--
                }
                finishIfDone()
            }
        }
    }

    /**
     * Locked together with the decrements, so finishing is decided once. On failure the user can
     * retry. On success the cached post list is cleared, an edited post's images are invalidated,
     * cmdPostScheduled is posted, and the activity finishes with RESULT_OK.
     */
    internal fun finishIfDone() {
        synchronized(this) {
            if (pendingRequests < 1) {
                if (failed) {
                    dismissDialog()
                    processing = false
                } else {
                    Cache.scheduledPosts = null
                    toastMessageRes(R.string.finished)
                    if (editing) {
                        scheduledPost?.let {
                            invalidateCache(it.imageUrl)
                            invalidateCache(it.thumbUrl)
                        }
                    }
                    Event("cmdPostScheduled").post(0L)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }
        }
    }

    /**
     * Updated targets replace their matching list items, both lists are removed from
     * removedTargets, and the submit button is clicked again.
     */
    override fun onTargetsAddedOrUpdated(newTargets: List<SocialTarget>, updatedTargets: List<SocialTarget>) {
        updatedTargets.forEach { target ->
            update(target) { it == target }
        }

        removedTargets?.removeAll(newTargets)
        removedTargets?.removeAll(updatedTargets)

        bSubmit.callOnClick()
    }

    override fun hasHeader() = false

    override fun onRefreshed() {}

    /**
     * Picker results go to the visible screen only if it implements the matching listener.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        (visibleScreen as? TimePickerDialog.OnTimeSetListener)?.onTimeSet(view, hourOfDay, minute)
    }

    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        (visibleScreen as? DatePickerDialog.OnDateSetListener)?.onDateSet(view, year, month, dayOfMonth)
    }

    /**
     * The time events carry an index into scheduledTimes, so the list must stay in the same order
     * as the scheduled-times screen.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdScheduledTimeRemoved" -> {
                scheduledTimes.removeAt(event.position)
            }
            "cmdBoardSelected" -> {
                // Replaces or adds the board for the same targetId, then updates etBoard and the
                // matching row. Rows are inflated in Pinterest-target order, so a target's index
                // among Pinterest items is its child index.
                val obj = event.data as Design.DesignItem

                boards.indexOfFirst { it.targetId == obj.targetId }.let { index ->
                    if (index > -1)
                        boards[index] = obj
                    else
                        boards += obj
                }

                etBoard?.setText(obj.name)
                llMultipleBoards?.let { layout ->
                    layout.getChildAt(items.filter { it.app == App.PINTEREST }.indexOfFirst { it.id == obj.targetId })
                        ?.let { it.findViewById<TextView>(R.id.etAdditionalBoard).text = obj.name }
                }
            }
            "cmdScheduledTimeAdded" -> {
                scheduledTimes.add(event.position, event.data as Calendar)
            }
            "cmdEditorCloseAndGo" -> {
                finish()
            }
            "cmdScheduledTimeEdited" -> {
                // The existing Calendar is changed in place rather than replaced.
                scheduledTimes[event.position].timeInMillis = (event.data as Calendar).timeInMillis
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // The event's text holds the project's encoded id and its delay holds the page id;
                // only the selected page reloads, fading when flag is false.
                if (event.text == project.encodedId) {
                    if (event.delay == project.pages.getOrNull(selectedPosition)?.id)
                        loadPreview(fade = event.flag == false)
                }
            }
            else -> super<SocialTargetsHost>.onEventMainThread(event)
        }
    }

    /**
     * These keys are the ones onCreate reads back on recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (boards.isNotEmpty())
            outState.putJson("BOARDS", boards, object : TypeToken<List<Design.DesignItem>>() {})

        if (targets.isNotEmpty())
            outState.putJson("TARGETS", targets, object : TypeToken<Set<SocialTarget>>() {})

        outState.putStringArray("TIMES", scheduledTimes
            .map { DateSerialization.dateFormat.format(it.time) }
            .toTypedArray())

        outState.putBoolean("USE_NEW_VERSION", useNewVersion)

        outState.putBoolean("DUPLICATING", duplicating)
    }

    /**
     * Targets that are neither linkable nor publishable get a tinted bell icon; others load their
     * image with the app icon as error fallback. The network badge is tinted with the app's color.
     */
    inner class TargetHolder(v: View) : BaseRecyclerViewHolder(v) {
        val ivImage: ImageView = v.findViewById(R.id.ivImage)
        val ivNetwork: ImageView = v.findViewById(R.id.ivNetwork)

        override fun bind(position: Int, data: SocialTarget) {
            if (!data.app.isLinkable && !data.app.isPublishable) {
                ivImage.cancelImage()
                ivImage.setImageDrawable(
                    tinted(
                        drawableOf(this@SchedulePostActivity, R.drawable.ic_notifications_24dp),
                        colorOf(this@SchedulePostActivity, R.color.iconInactive)
                    )
                )
            } else {
                loadImage(data.imageUrl, ivImage, modification = { it.error(data.app.iconResId) })
            }

            ivNetwork.setImageResource(data.app.iconResId)

            ivNetwork.background.applyColor(colorOf(this@SchedulePostActivity, data.app.colorResId), 0, true)
        }
    }

    /**
     * Registers its view as scheduler.button.addSocialAccount; there is nothing to bind.
     */
    open inner class AddAccountHolder(v: View) : BaseRecyclerViewHolder(v) {
        init {
            scheduler.button.addSocialAccount.set(v)
        }

        override fun bind(position: Int, data: SocialTarget) {
        }
    }

    /**
     * Same as the add button, with fixOutOfBoundsViewMargin applied to the view for the
     * empty-state layout.
     */
    inner class AddEmptyHolder(v: View) : AddAccountHolder(v) {
        init {
            fixOutOfBoundsViewMargin(v)
        }
    }
}
