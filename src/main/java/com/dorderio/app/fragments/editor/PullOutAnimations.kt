/*
 * Shows a pull-out panel where the user picks an animation for project pages and sets page and
 * in/out durations. Animation names come from the "animations" array in the config's "animation"
 * object, and the first entry stands for no animation. A choice is written to the current page, or
 * to every page when the project's matching apply-to-all flag is set; previewAnimation then posts
 * JavaScript through a "cmdEditorRunJs" event. onCreate loads the project and page index, which
 * the view setup and the event handler read later. Height changes of the content are reported with
 * "cmdSetPullOutPickerHeight".
 */
package com.dorderio.app.fragments.editor

import android.content.res.ColorStateList
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.utilities.test.animations
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.onUiThread as runOnUi
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.getSerialized as getObject
import com.dorderio.core.util.onChanged
import com.dorderio.core.util.putSerialized as putObject
import com.dorderio.core.util.deserialize as toObject
import com.dorderio.flyers.R
import com.google.android.material.button.MaterialButton
import com.google.gson.reflect.TypeToken
import extensions.args as argumentsBundle
import extensions.isAlive as isRealized
import kotlinx.android.synthetic.main.fragment_pull_out_animations.*
import org.json.JSONObject
import resources.accentColor
import resources.dp
import resources.getString as localizedString
import resources.resourceId
import resources.textColor
import util.formatDuration
import logging.log
import views.setMarginsHorizontal as applyHorizontalMargins
import ui.tint
import widget.setUpWithDurationEditText
import extensions.lifecycleActivity

class PullOutAnimations : RecyclerFragment<String>() {
    companion object {
        /**
         * Read from config on every access; it falls back to 1000 ms when the config, the
         * "animation" object or the key is missing.
         */
        val defaultInOutDuration: Long
            get() = Dorderio.config?.optJSONObject("animation")?.optLong("default_in_out_duration_ms", 1_000L) ?: 1_000L

        val defaultPageDuration: Long
            get() = Dorderio.config?.optJSONObject("animation")?.optLong("default_page_duration_ms", 3_000L) ?: 3_000L
    }

    override val screenInfo get() = screen
    override val layoutId get() = R.layout.fragment_pull_out_animations
    override fun getItemLayoutId(viewType: Int) = R.layout.item_animation

    override val screen = Screen.PULL_OUT_ANIMATIONS

    private lateinit var project: Project

    /**
     * Zero-based, while arguments and events carry the one-based page number.
     */
    private var pageIndex = 0

    /**
     * Restored from and saved to the bundle as a JSON string under "argRestrictions".
     */
    private var restrictions = JSONObject()

    /**
     * Last height posted, so the same height is not posted twice.
     */
    private var pullOutHeight = 0

    /**
     * Rebuilt from config on each read by turning the JSON array back into a string and
     * deserializing it as a list of strings; it is empty when the array is absent.
     */
    override val cache: List<String> get() = Dorderio.config?.optJSONObject("animation")?.optJSONArray("animations")?.toString()?.let {
        it.toObject(object : TypeToken<List<String>>() {})
    } ?: emptyList()

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<String> = ViewHolder(v)

    inner class ViewHolder(v: View) : RecyclerFragment<String>.ViewHolder(v, true) {
        val button: MaterialButton = v.findViewById(R.id.bAnimation)

        override fun bind(position: Int, item: String) {
            // An item takes the accent colour when it is the page's animation, or when it is the
            // first item and the page has no animation. With no animation set, position 0 is
            // accented and position 2 gets the text colour.
            val themeColor =
                    if (item != getAnimationName() && (position != 0 || getAnimationName() != null))
                        textColor(itemView.context)
                    else
                        accentColor(itemView.context)

            button.strokeColor = ColorStateList.valueOf(themeColor)
            button.tint(themeColor)
            // The first item stands for "no animation"
            button.text = if (position == 0) {
                localizedString(R.string.no_animation)
            } else {
                try {
                    // The string resource key is "top_submenuanimation" with the item appended. If
                    // no such resource exists, the item is logged and shown as is.
                    localizedString("top_submenuanimation$item".resourceId("string"))
                } catch (t: Throwable) {
                    log("NO KEY FOUND top_submenu:animation:$item")
                    item
                }
            }
        }

        init {
            setClickAction(button) {
                val animationName = items[it]
                // Picking position 0 stores null, so the page has no animation.
                val selectedAnimationName = if (it == 0) null else "$animationName"
                // The name currently highlighted, which is the page's animation or the first item
                // when there is none; it is kept so that row can be redrawn.
                val mainTitleFirstAnimationName = getAnimationName() ?: items.first()
                val oldAnimationName = getAnimationName()

                if (project.isApplyAnimationAllPages) {
                    for (projectPage in project.pages)
                        projectPage.animationName = selectedAnimationName
                } else {
                    getCurrentPage()?.animationName = selectedAnimationName
                }

                // A changed choice sends the new animation. Tapping the same one again passes
                // false, which only replays the timeline.
                previewAnimation(selectedAnimationName != oldAnimationName)

                // Redraws the previously highlighted row and the tapped row so the accent moves.
                if (selectedAnimationName != mainTitleFirstAnimationName) {
                    updateItem(mainTitleFirstAnimationName)
                    updateItem(animationName)
                }
            }
        }
    }

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdUpdateCurrentPage" || event.command == "cmdUpdateProjectInPageOrder") {
            val eventProject = event.project

            // Only events for this same project are handled; others are ignored.
            if (eventProject == project) {
                val previousDesignId = getCurrentPage()?.designId

                // The equality check above means event.project is non-null here, since project
                // itself is never null.
                project = event.project!!
                arguments?.putObject("argProject", project)

                if (event.command == "cmdUpdateCurrentPage") {
                    // event.number is one-based, so page 3 gives index 2.
                    pageIndex = event.number - 1
                    arguments?.putInt("argEditorCurrentPage", event.number)
                }

                updatePageCountIcon()

                // The duration fields are reset only when the current page's designId differs, for
                // example after moving to another page, so an edit on the same page is not
                // overwritten.
                if (previousDesignId != getCurrentPage()?.designId) {
                    etPageDuration?.setText(formatDuration(getPageDuration() ?: defaultPageDuration))
                    etInOutDuration?.setText(formatDuration(getInOutDuration() ?: defaultInOutDuration))
                }

                if (event.command == "cmdUpdateCurrentPage")
                    // Rebinds the rows so the highlight matches the new page's animation.
                    refreshAdapter()
            }
        }
    }

    /**
     * getOrNull returns null for an index out of range, so every getter below yields null rather
     * than throwing.
     */
    fun getCurrentPage() = project.pages.getOrNull(pageIndex)

    fun getAnimationName(): String? = getCurrentPage()?.animationName

    fun getPageDuration(): Long? = getCurrentPage()?.pageDuration

    fun getInOutDuration(): Long? = getCurrentPage()?.inOutDuration

    override fun setupRecyclerView() {
        super.setupRecyclerView()
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun setItems(items: Collection<String>?) {
        super.setItems(items)
        // A new item count can change the panel height.
        updateHeight()
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        if (refreshOnCreateView)
            refreshItems()

        // Registers each view with the matching slot of the animations object from the test
        // utilities package.
        animations.animationList.set(recyclerView)
        animations.checkBox.applyToAll.set(cbApplyToAll)
        animations.textField.pageDuration.set(etPageDuration)
        animations.textField.inOutDuration.set(etInOutDuration)
        animations.slider.pageDuration.set(sbPageDuration)
        animations.slider.inOutDuration.set(sbInOutDuration)
        animations.button.animations.set(bPageAnimations)
        animations.button.duration.set(bDuration)
        animations.button.pages.set(bPages)

        recyclerView.applyHorizontalMargins(dp(8))
        updatePageCountIcon()
        updateHeight()

        // The one checkbox serves both modes; its meaning follows whichever section is visible.
        cbApplyToAll.isChecked = project.isApplyAnimationAllPages
        cbApplyToAll.setOnCheckedChangeListener { _, isChecked ->
            if (isRealized) {
                // A visible list means animation mode, so the toggle sets the animation flag;
                // otherwise it sets the duration flag.
                if (recyclerView.isVisible) {
                    project.isApplyAnimationAllPages = isChecked
                    previewAnimation(animation = true)
                } else {
                    project.isApplyDurationAllPages = isChecked
                    previewAnimation(duration = true)
                }
            }
        }
        bPageAnimations.setOnClickListener {
            // Acts only while the duration section is showing.
            if (isRealized && !recyclerView.isVisible) {
                etPageDuration.clearFocus()
                etInOutDuration.clearFocus()

                val animationLabelColor = accentColor(bPageAnimations.context)
                val durationLabelColor = textColor(bDuration.context)

                bPageAnimations.setTextColor(animationLabelColor)
                bPageAnimations.iconTint = ColorStateList.valueOf(animationLabelColor)
                bDuration.setTextColor(durationLabelColor)
                bDuration.iconTint = ColorStateList.valueOf(durationLabelColor)

                clDuration.isVisible = false
                recyclerView.isVisible = true

                // Visibility is switched first, so if isChecked changes here, the listener writes
                // the animation flag with its own value and sends a preview.
                cbApplyToAll.setText(R.string.apply_same_animation_to_all_pages)
                cbApplyToAll.isChecked = project.isApplyAnimationAllPages

                updateHeight()
            }
        }
        bDuration.setOnClickListener {
            if (clDuration?.isVisible == false) {
                val durationLabelColor = accentColor(bDuration.context)
                val animationLabelColor = textColor(bPageAnimations.context)

                bPageAnimations.setTextColor(animationLabelColor)
                bPageAnimations.iconTint = ColorStateList.valueOf(animationLabelColor)
                bDuration.setTextColor(durationLabelColor)
                bDuration.iconTint = ColorStateList.valueOf(durationLabelColor)

                recyclerView.isVisible = false
                clDuration.isVisible = true

                cbApplyToAll.setText(R.string.apply_same_duration__to_all_pages)
                cbApplyToAll.isChecked = project.isApplyDurationAllPages

                updateHeight()
            }
        }
        bPages.setOnClickListener {
            // Opening the page order is left to whoever handles this event.
            Event("cmdShowPageOrder").post(0L)
        }

        // Page duration runs from 0 to 60000 ms and starts at the page's value or the config
        // default.
        sbPageDuration.setUpWithDurationEditText(etPageDuration, 0L, 60_000L, getPageDuration() ?: defaultPageDuration, 1, allowCorrections = true,
                onFocus = { focused ->
                    if (focused) {
                        // Only one slider shows at a time; focusing a field swaps in its slider
                        // and reports the new height.
                        if (sbPageDuration?.isVisible == false) {
                            sbInOutDuration?.isVisible = false
                            sbPageDuration?.isVisible = true

                            updateHeight()
                        }
                    }
                },
                onChanged = { pageDuration, fromUserEdit ->
                    if (fromUserEdit) {
                        // Captured before the write so a preview is sent only when the value
                        // changed.
                        val prevPageDuration = getPageDuration()

                        if (project.isApplyDurationAllPages) {
                            for (projectPage in project.pages)
                                projectPage.pageDuration = pageDuration
                        } else {
                            getCurrentPage()?.pageDuration = pageDuration
                        }

                        previewAnimation(duration = pageDuration != prevPageDuration)
                    }
                }
        )

        // In/out duration runs from 0 to 10000 ms.
        sbInOutDuration.setUpWithDurationEditText(etInOutDuration, 0L, 10_000L, getInOutDuration() ?: defaultInOutDuration, 2, allowCorrections = true,
                onFocus = { focused ->
                    if (focused) {
                        if (sbInOutDuration?.isVisible == false) {
                            sbPageDuration?.isVisible = false
                            sbInOutDuration?.isVisible = true

                            updateHeight()
                        }
                    }
                },
                onChanged = { inOutDuration, fromUserEdit ->
                    if (fromUserEdit) {
                        val prevInOutDuration = getInOutDuration()

                        if (project.isApplyDurationAllPages) {
                            for (projectPage in project.pages)
                                projectPage.inOutDuration = inOutDuration
                        } else {
                            getCurrentPage()?.inOutDuration = inOutDuration
                        }

                        previewAnimation(duration = inOutDuration != prevInOutDuration)
                    }
                }
        )
    }

    fun updateHeight() {
        // Posted to the UI thread; the height is read inside the onChanged callback on llContent
        // and compared with the last posted value.
        runOnUi {
            llContent?.onChanged(this@PullOutAnimations) {
                val newHeight = height

                if (newHeight != pullOutHeight) {
                    pullOutHeight = newHeight
                    Event("cmdSetPullOutPickerHeight", newHeight).post(0L)
                }
            }
        }
    }

    /**
     * The animation and duration flags choose which properties go to the page. With neither flag
     * set, the timeline is replayed.
     */
    private fun previewAnimation(animation: Boolean = false, duration: Boolean = false) {
        if (animation || duration) {
            // Caches are updated before the JavaScript is built.
            lifecycleActivity.updateProjectInCachesWithDefaults(project, true)
            val currentPageDuration = (getPageDuration() ?: defaultPageDuration)
            val currentInOutDuration = (getInOutDuration() ?: defaultInOutDuration)
            // The first item is the "no animation" name, used when the page has none.
            val allCurrentAnimationsNoAnimation = items.firstOrNull()
            // An in/out duration of 0 counts as no animation, so a page with animation X and
            // in/out 0 sends the first item.
            val currentAnimationName = if (currentInOutDuration > 0) getAnimationName() else null
            val animationStr = (currentAnimationName ?: allCurrentAnimationsNoAnimation)

            val properties = JSONObject().apply {
                if (animation) {
                    put("animation", animationStr)
                }

                if (duration) {
                    put("duration", currentPageDuration)
                    // In/out is sent as 0 whenever the animation is the no-animation entry,
                    // whatever the stored value.
                    put("inOutDuration", if (animationStr == allCurrentAnimationsNoAnimation) 0L else currentInOutDuration)
                }
            }

            // Properties go to every page, with no designId needed, only when the "apply to all"
            // flag of each property sent is on.
            if ((!animation || project.isApplyAnimationAllPages) && (!duration || project.isApplyDurationAllPages)) {
                // The JSON is placed inside the call text as its argument object and run by the
                // editor.
                Event("cmdEditorRunJs", "AppBridge.animation.call('page', 'allPageSetProperties', " +
                        JSONObject()
                                .put("properties", properties)
                                .put("previewAnimationOnCurrentPage", true)
                                .toString() +
                        ");"
                ).post(0L)
            } else {
                // Per-page properties need the page's designId; without a current page nothing is
                // sent.
                val pageDesignId = this.getCurrentPage()?.designId ?: return

                Event("cmdEditorRunJs", "AppBridge.animation.call('page', 'setProperties', " +
                        JSONObject()
                                .put("properties", properties)
                                .put("previewAnimationOnCurrentPage", true)
                                .put("designId", pageDesignId)
                                .toString() +
                        ");"
                ).post(0L)
            }
        } else {
            // Neither property changed, so the current timeline just plays again.
            Event("cmdEditorRunJs", "AppBridge.animation.call('timeline', 'play')").post(0L)
        }
    }

    fun updatePageCountIcon() {
        val size = project.pages.size

        // Resets an index left past the end, for example after pages were removed.
        if (pageIndex >= size) {
            pageIndex = 0
        }

        // Zero pages gives the "none" icon, more than 9 gives the "9 plus" icon, and otherwise the
        // name includes the count, so 5 pages gives ic_filter_5_24dp.
        bPages?.setIconResource(
            when {
                size < 1 -> R.drawable.ic_filter_none_24dp
                size > 9 -> R.drawable.ic_filter_9_plus_24dp
                else -> "ic_filter_${size}_24dp".resourceId("drawable")
            }
        )
    }

    /**
     * The items come only from config, so there is nothing to fetch.
     */
    override fun refreshFromNetwork() {}

    override fun doInitialRefreshFromNetwork() = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateHeight()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Project and restrictions are saved so onCreate can restore them ahead of the arguments.
        outState.putString("argRestrictions", restrictions.toString())
        outState.putObject("argProject", project)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = argumentsBundle()

        // Saved state wins over arguments, and an empty Project is used when neither holds one.
        project = savedInstanceState?.getObject("argProject", object : TypeToken<Project>() {}) ?:
            arguments.getObject("argProject", object : TypeToken<Project>() {}) ?:
            Project()

        // A missing page number defaults to 1, which gives index 0.
        pageIndex = arguments.getInt("argEditorCurrentPage", 1) - 1

        // Restrictions come from saved state when present and from the arguments otherwise; the
        // key must exist or the default stays.
        with (savedInstanceState ?: arguments) {
            if (containsKey("argRestrictions")) {
                val restrictionsStr = getString("argRestrictions")
                restrictions = JSONObject(restrictionsStr!!)
            }
        }
    }
}
