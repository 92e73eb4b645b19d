/*
 * Lets the user choose which social accounts to post to, toggling a selection set when a row is
 * clicked. The list combines the targets of the design passed in the "item" extra with the app's
 * own targets, keeping only those on available networks. The selection is filled from saved state
 * or the "TARGETS" extra before the base onCreate runs. It is saved under "TARGETS" and returned
 * as the result under the same key when the activity finishes. Events with key
 * "cmdSocialTargetsAddedOrUpdated" append new targets and select both new and updated ones.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import resources.color
import resources.drawable as drawableRes
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.tintDrawable as applyColor
import com.dorderio.app.utilities.socialTargets as getSocialTargets
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.app.model.isEmpty
import com.dorderio.core.base.recycler.load
import com.dorderio.core.util.cancelImage
import com.dorderio.core.util.alert as createAlertBuilderWithTitle
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.getExtraSerialized as getExtraDeserialized
import com.dorderio.core.util.putTyped
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.serialized as toJsonTyped
import com.dorderio.core.util.failure as withFailureResource
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import graphics.KeyedTransformation
import ui.tinted as tint
import com.dorderio.app.model.Design
import com.dorderio.app.model.SocialTarget
import views.setTextRes as setTextFromRes
import analytics.Analytics

class SocialTargetPickerActivity : RecyclerActivity<SocialTarget>() {

    var item: Design? = null

    /**
     * Chosen targets; as a set, a target equal to one already chosen is held only once.
     */
    val selectedTargets = mutableSetOf<SocialTarget>()

    /**
     * A row counts as a section header exactly when its target is selected.
     */
    override fun isSectionHeader(position: Int): Boolean =
            selectedTargets.contains(items[position])

    override val layoutResId get() = R.layout.activity_social_target_picker

    override fun setItems(items: Collection<SocialTarget>?) {
        super.setItems(items)

        // With no items, both headings and the list are hidden; otherwise all three are shown
        // again, so the views follow each new item set.
        if (isEmpty) {
            findViewById<View>(R.id.tvMoreOptions).visibility = View.GONE
            findViewById<View>(R.id.tvSelectedAccounts).visibility = View.GONE

            recyclerView.visibility = View.GONE
        } else {
            findViewById<View>(R.id.tvMoreOptions).visibility = View.VISIBLE
            findViewById<View>(R.id.tvSelectedAccounts).visibility = View.VISIBLE

            recyclerView.visibility = View.VISIBLE
        }

        recyclerView.requestLayout()
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        super.onRestoreState(savedInstanceState)

        // The list is reset after the base restore, then the account list from socialAccounts is
        // attached to the recycler view.
        reset()
        socialAccounts.socialAccountList.set(recyclerView)
    }

    override val initialItems: List<SocialTarget> get() {
        // Set plus collection yields a set, so shared targets collapse; e.g. design targets A, B
        // and app targets B, C give A, B, C before unavailable networks are filtered out.
        val set = item?.socialTargets() ?: mutableSetOf()

        return (set + getSocialTargets()).toList().filter { it.network.isAvailable() }
    }

    override val isPagingEnabled get() = false
    override fun isRefreshable() = false
    override fun hasHeader() = false
    override fun onRefresh() {}
    override fun getItemLayoutId(position: Int) = R.layout.item_social_page_full

    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<SocialTarget> =
            TargetViewHolder(v)

    override fun finish() {
        val intent = Intent()
        // Because finish is overridden, every way of closing returns RESULT_OK with the current
        // selection as JSON under "TARGETS".
        intent.putExtra("TARGETS", selectedTargets.toJsonTyped(object : TypeToken<MutableSet<SocialTarget>>() {}))
        setResult(Activity.RESULT_OK, intent)
        super.finish()
    }

    override fun onItemClick(v: View, position: Int) {
        val target = items[position]
        // remove returns true when the target was selected, so a click on a selected row deselects
        // it; otherwise the target is added, except LinkedIn pages, which show a dialog, are
        // tracked and stay unselected.
        if (!selectedTargets.remove(target)) {
            if (target.network == App.LINKEDIN && target.isPage) {
                showDialogWithContentDescriptionsDefaults(createAlertBuilderWithTitle(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc, R.string.sorry) {
                    positiveButton(android.R.string.ok) { }
                    Analytics.track("LinkedIn company page blocked")
                })
            } else selectedTargets.add(target)
        }

        // After toggling, the list scrolls to the clicked row, converted to its adapter position.
        scrollTo(toAdapterPosition(position))
    }

    inner class TargetViewHolder(v: View) : BaseRecyclerViewHolder(v) {
        val selectedIcon: ImageView = v.findViewById(R.id.ivSelected)
        val image: ImageView = v.findViewById(R.id.ivImage)
        val networkIcon: ImageView = v.findViewById(R.id.ivNetwork)
        val networkLabel: TextView = v.findViewById(R.id.tvNetwork)
        val nameLabel: TextView = v.findViewById(R.id.tvName)

        override fun bind(position: Int, item: SocialTarget) {
            val target = item as SocialTarget

            // The check icon shows only for targets in the selection set.
            selectedIcon.visibility = if (selectedTargets.contains(target)) View.VISIBLE else View.GONE

            // A network that neither needs reconnecting nor is expired shows a tinted bell icon
            // and the reminders text; otherwise the target's image is loaded fit and
            // center-cropped, with a fallback drawable on failure, and its name is shown.
            if (!target.network.needsReconnect() && !target.network.isExpired()) {
                image.cancelImage()
                image.setImageDrawable(drawableRes(R.drawable.ic_notifications_24dp).tint(color(R.color.iconInactive)))
                nameLabel.setTextFromRes(R.string.reminders)
            } else {
                load(target.imageUrl(), image, modification = {
                    it.fit().centerCrop().transform(KeyedTransformation("network")).withFailureResource(R.drawable.profile_bike_circle)
                })
                nameLabel.text = target.name
            }

            networkIcon.setImageResource(target.network.iconRes())
            // The network icon's background is tinted with the network's own color.
            networkIcon.background.applyColor(color(target.network.colorRes()), 0, true)

            // Facebook pages get a fixed label; every other target shows its own label.
            if (target.network == App.FACEBOOK && target.isPage)
                networkLabel.setTextFromRes(R.string.facebook_page)
            else networkLabel.text = target.label
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each activity result is rebroadcast as an event carrying the request code, result code
        // and data.
        Event("cmdSchedulerOnActivityResult", requestCode = requestCode, resultCode = resultCode, intent = data).post(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Selection is filled before the base onCreate so it is ready when the base class builds
        // the list; saved state wins over the intent extra, and with neither the selection stays
        // empty.
        item = intent.extras?.getDeserialized("item", object : TypeToken<Design>() {})
        val socialTargets = (savedInstanceState?.getDeserialized("TARGETS", object : TypeToken<Set<SocialTarget>>() {}) ?: intent.getExtraDeserialized("TARGETS", object : TypeToken<Collection<SocialTarget>>() {}))
        selectedTargets.addAll(socialTargets ?: emptySet())

        super.onCreate(savedInstanceState)

        setTitle(R.string.social_accounts)

        // The network picker screen is added only on first creation, not when recreated from saved
        // state.
        if (savedInstanceState == null)
            showScreenFactory(Screen.NETWORK_PICKER, R.id.container)
    }

    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdSocialTargetsAddedOrUpdated" -> {
                // Data holds new targets and extra holds updated ones; both are added to the
                // selection.
                val newTargets = event.data as List<SocialTarget>
                val updatedTargets = event.extra as List<SocialTarget>

                selectedTargets.addAll(newTargets)
                selectedTargets.addAll(updatedTargets)

                updatedTargets.forEach { target ->
                    removeItemIf(target) {
                        it == target
                    }
                }

                // When the list was empty, its headings and list are hidden, so they are shown
                // before new targets are appended.
                if (isEmpty && newTargets.isNotEmpty()) {
                    findViewById<View>(R.id.tvMoreOptions).visibility = View.VISIBLE
                    findViewById<View>(R.id.tvSelectedAccounts).visibility = View.VISIBLE

                    recyclerView.visibility = View.VISIBLE
                }

                appendAll(newTargets)
                recyclerView.requestLayout()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Stored under the same key and type that onCreate reads back.
        outState.putTyped("TARGETS", selectedTargets, object : TypeToken<Set<SocialTarget>>() {})
    }

}
