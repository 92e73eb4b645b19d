/*
 * Lists the social networks available for scheduling and guides the user through connecting one.
 * Tapping a row first checks for scheduler access or pro status, then opens an alert dialog that
 * explains what will happen and has a button that starts authorization. The dialog is kept in the
 * dialog field so that showProgress can toggle its spinner and a later result can dismiss it.
 * Activity results arrive either directly or relayed as an event, and both paths end in the
 * CallbackManager, which is unregistered in onDestroy. Added or updated targets are broadcast as
 * an event and announced by toast for posting networks, and then the dialog closes.
 */
package com.dorderio.app.widget

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import resources.drawable
import com.dorderio.app.fragments.create.refreshOnCreate
import resources.format
import resources.getString
import resources.dp as toPx
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.SocialTargetsHost
import com.dorderio.app.utilities.goPro
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.hasSchedulerAccess
import com.dorderio.app.utilities.isPro
import com.dorderio.app.utilities.socialTargets
import com.dorderio.app.utilities.test.resetTestKey
import com.dorderio.app.utilities.test.socialAccounts
import com.dorderio.app.utilities.unregisterCallback
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.util.alert as alertDialog
import com.dorderio.core.util.dismissSafely
import com.dorderio.core.util.inflateView as inflateLayout
import com.dorderio.core.util.showWithContentDescriptions as showDialog
import com.dorderio.core.util.iToast as toast
import com.dorderio.core.util.updateVisibility
import com.dorderio.flyers.R
import com.facebook.CallbackManager
import com.google.android.material.button.MaterialButton
import analytics.Analytics
import com.dorderio.app.model.SocialTarget
import views.loadImage
import views.setImageRes
import views.setPaddingAll
import views.setTextRes

class NetworkPicker : RecyclerFragment<App>(), SocialTargetsHost {
    override val screen = Screen.NETWORK_PICKER

    /**
     * Holds the most recent add-network dialog; showProgress and onTargetsAddedOrUpdated act on it
     * and do nothing while it is null.
     */
    var dialog: Dialog? = null

    inner class NetworkViewHolder(view: View) : RecyclerFragment<App>.ViewHolder(view, true) {
        val lock = itemView.findViewById<ImageView>(R.id.ivLock)
        val icon = itemView.findViewById<ImageView>(R.id.ivNetwork)
        val name = itemView.findViewById<TextView>(R.id.tvNetwork)
        val actionText = itemView.findViewById<TextView>(R.id.tvActionText)

        override fun bind(i: Int, item: App) {
            // Rows for the five named networks go to their socialAccounts button entry; a row for
            // any other network goes through resetTestKey instead.
            when (item) {
                App.INSTAGRAM -> socialAccounts.button.instagram.set(itemView)
                App.FACEBOOK -> socialAccounts.button.facebook.set(itemView)
                App.TWITTER -> socialAccounts.button.twitter.set(itemView)
                App.PINTEREST -> socialAccounts.button.pinterest.set(itemView)
                App.LINKEDIN -> socialAccounts.button.linkedIn.set(itemView)
                else -> itemView.resetTestKey()
            }

            // The lock shows on every row until the user is pro; cmdNotifyProUnlocked refreshes
            // the adapter so the rows rebind and hide it.
            lock.visibility = if (isPro()) View.GONE else View.VISIBLE
            icon.setImageRes(item.logoRes)
            icon.loadImage(this@NetworkPicker.drawable(item.backgroundRes))
            name.text = item.label

            actionText.setTextRes(item.actionTextRes)
        }
    }

    override fun showProgress(visibility: Int) {
        dialog?.let {
            // The spinner is looked up in the dialog's layout, not the fragment's, so progress can
            // only show while an add-network dialog exists.
            it.findViewById<View>(R.id.progressMain).updateVisibility(visibility)
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        onCreateRecyclerView(savedInstanceState)

        // Fetches from the network only when refreshOnCreate is set; otherwise the list comes from
        // cache alone.
        if (refreshOnCreate) {
            refreshFromNetwork()
        }

        // The 8 is in dp and is converted to pixels before being applied to all four sides.
        rvList.setPaddingAll(8.toPx())
    }

    // Networks that post directly are always listed, reminder-only ones until a target exists for them
    override val cache get() = App.values().filter {
        // isAvailable is checked first, so an unavailable network stays hidden even if it can
        // post; an available reminder-only network drops out as soon as socialTargets() holds one
        // target for it.
        it.isAvailable && (it.canPostToProfile || it.canPostToPages ||
            socialTargets().none { t -> t.network == it })
    }

    override fun getItemLayoutId(viewType: Int): Int = R.layout.item_network

    override fun createViewHolder(v: View, viewType: Int) = NetworkViewHolder(v)

    override fun hasHeader() = false

    override val layoutId: Int = R.layout.fragment_wrap_content_static_list

    /**
     * Created once per fragment instance; results reach it through onActivityResult, and it is
     * unregistered in onDestroy.
     */
    override val callbackManager = CallbackManager.Factory.create()

    override fun onItemClick(v: View, i: Int) {
        val item = items[i]

        // Without scheduler access or pro status, the user is sent to the upgrade flow and no
        // dialog is built.
        if (!hasSchedulerAccess() && !isPro()) {
            goPro(activity, "Schedule post")
            return
        }

        val customView = inflateLayout(R.layout.dialog_add_network)
        val bLogin = customView.findViewById<MaterialButton>(R.id.bLogin)
        val cbFollow = customView.findViewById<CompoundButton>(R.id.cbFollow)
        val progressMain = customView.findViewById<View>(R.id.progressMain)

        socialAccounts.button.signIn.set(bLogin)
        socialAccounts.checkBox.follow.set(cbFollow)
        bLogin.loadImage(v.drawable(item.backgroundRes))

        if (item.canPostToProfile || item.canPostToPages)
            // Posting networks reuse a sign-in label from a library's resources, with the
            // network's label substituted for the brand name in it; reminder-only networks get the
            // add-reminders text instead.
            bLogin.text = com.stripe.android.R.string.common_signin_button_text_long.getString().replace("Google", item.label)
        else
            bLogin.setText(R.string.add_reminders)

        cbFollow.text = R.string.follow_s1_on_s2.format("Layoutly", item.label)

        // The follow checkbox is shown only for Twitter, but its checked state is passed to
        // startAuth for every network.
        if (item != App.TWITTER)
            cbFollow.visibility = View.GONE

        customView.findViewById<TextView>(R.id.tvMessage).text =
            if (item.canPostToProfile || item.canPostToPages)
                R.string.to_schedule_a_post_on_s1_you_must_first_authorize_s2_to_access_your_account.format(item.label, "Layoutly")
            else
                R.string.schedule_notifications_reminding_you_to_send_your_prepared_post_to_s1_etc.format(item.label)

        // && binds tighter than ||, so the notice appears for pages-only networks or for LinkedIn;
        // a network that meets both conditions gets the pages-only text, because the inner test
        // checks that case first.
        if (!item.canPostToProfile && item.canPostToPages || item == App.LINKEDIN) {
            customView.findViewById<TextView>(R.id.tvProfilePostsNotAllowed).also {
                if (!item.canPostToProfile && item.canPostToPages)
                    it.text = R.string.s1_does_not_allow_other_apps_to_post_directly_to_your_profile.format(item.label)
                else
                    it.setText(R.string.since_march_2019_linkedin_does_not_allow_third_parties_etc)
                it.visibility = View.VISIBLE
            }
        }

        bLogin.setIconResource(item.iconRes)

        // Stored so showProgress can reach its spinner and a completed add can dismiss it.
        dialog = alertDialog(item.actionTextRes, customView) {
            negativeButton(android.R.string.cancel) {}
        }.showDialog()

        bLogin.setOnClickListener {
            // A visible spinner means an authorization is under way, so further taps are ignored
            // rather than starting a second one.
            if (progressMain.visibility == View.VISIBLE)
                return@setOnClickListener

            // Tells startAuth whether a target for this network already exists and whether the
            // follow box is ticked.
            item.startAuth(socialTargets().any { it.network == item }, cbFollow.isChecked)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded after the superclass has seen the result, so the CallbackManager also gets a
        // chance to handle it.
        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        callbackManager.unregisterCallback()

        super.onDestroy()
    }

    override fun onEmptyAction() {
    }

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdSchedulerOnActivityResult" -> {
                // Relayed results carry the request code in number, the result code in data and
                // the optional Intent in extra; an extra that is not an Intent becomes null.
                onActivityResult(event.number, event.data as Int, event.extra as? Intent)
            }
            "cmdNotifyProUnlocked" -> {
                // Rebinds every row so the lock icons disappear once pro is unlocked.
                refreshAdapter()
            }
            else -> handleOAuthAuthorized(event)
        }
    }

    override fun onTargetChanged(target: SocialTarget) {
        // A single changed target is wrapped in a one-element list and handled like a batch.
        onSocialTargets(listOf(target))
    }

    override fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>) {
        // The broadcast goes out first and covers every target, including reminder-only ones; the
        // analytics and toasts below only cover networks that can post to a profile or to pages.
        Event(
            "cmdSocialTargetsAddedOrUpdated",
            data = added,
            extra = updated
        ).send(0L)

        added.forEach { target ->
            if (target.network.canPostToProfile || target.network.canPostToPages) {
                Analytics.track("Added scheduler target", mapOf("network" to target.networkName))

                toast(R.string.added_s1_from_s2.format(target.name, target.networkName))
            }
        }

        updated.forEach { target ->
            if (target.network.canPostToProfile || target.network.canPostToPages) {
                toast(R.string.s1_from_s2_already_added.format(target.name, target.networkName))
            }
        }

        // Closes the add-network dialog once targets come back, ending the flow started in
        // onItemClick.
        dialog?.dismissSafely()
    }

    var viewCache: HashMap<Int, View?>? = null
    /**
     * Lazily creates the map and memoizes lookups; getOrPut does not keep null results, so ids
     * absent from the view are searched again on each call.
     */
    override fun findCachedView(id: Int): View? = (viewCache ?: HashMap<Int, View?>().also {
        viewCache = it
    }).getOrPut(id) {
        view?.findViewById(id)
    }

    override fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing after the view is destroyed stops the cache from handing out views of the old
        // hierarchy.
        clearViewCache()
    }
}
