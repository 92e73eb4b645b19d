package com.dorderio.app.utilities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.Fragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.SocialTarget
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.launchSafely
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.scopeOf
import com.facebook.CallbackManager
import com.google.gson.reflect.TypeToken
import common.getObject
import common.put
import common.putObject
import config.ConfigLoader
import logging.logDebug
import logging.logException

// The social accounts and pages the user schedules posts to (their "targets"), and the screens
// that connect them: the network picker and the post scheduler.

/** The user-preferences key of the user's social targets, a JSON list. */
private const val SOCIAL_TARGETS_KEY = "prefsKeySocialTargets"

/** The user-preferences key of the screen that started the OAuth flow now under way (its hash code). */
const val OAUTH_REQUESTER_KEY = "prefsKeyOAuth2Requester"

/** The permissions the Facebook pages of scheduled posts are read with. */
val FACEBOOK_PAGE_PERMISSIONS: Set<String> = setOf("pages_show_list", "pages_read_engagement", "pages_manage_posts")

/** The social targets the user has connected, as last stored on this device. */
fun socialTargets(): List<SocialTarget> =
    userPrefs().getObject(SOCIAL_TARGETS_KEY, object : TypeToken<List<SocialTarget>>() {})

/** Stores [targets] as the user's social targets (see [socialTargets]). */
fun storeSocialTargets(targets: Collection<SocialTarget>) {
    userPrefs().putObject(SOCIAL_TARGETS_KEY, targets.toList(), object : TypeToken<List<SocialTarget>>() {})
}

/** Stops these Facebook callbacks from hearing of logins; see [unregisterFbCallback]. */
fun CallbackManager?.unregisterCallback(): Throwable? = unregisterFbCallback(this)

/**
 * A screen that signs the user in to a social network, to use their account there (their photos,
 * the pages they post to): [startAuth] signs in, the network's answer comes back as an event
 * ([handleOAuthAuthorized]) and the account as [addAccount].
 */
interface Authenticator {

    /** The activity the sign-in runs from. */
    val authActivity: Activity?
        get() = this as? Activity ?: (this as? Fragment)?.activity

    /**
     * Starts signing in to this network; [retry] when a sign-in failed before, [verifier] when the
     * network has to confirm the account again.
     */
    fun App.startAuth(retry: Boolean, verifier: Boolean)

    /** Signs in to this network; see [startAuth]. */
    fun App.signIn(retry: Boolean) = startAuth(retry, false)

    /**
     * Opens the sign-in of [app] in the browser: the site's authorization, which sends the user to
     * the network and back to the app with its answer (OAuth2RedirectActivity, then
     * [handleOAuthAuthorized]). [retry] asks the network to confirm the account again.
     */
    fun showSignIn(app: App, retry: Boolean) {
        val activity = authActivity ?: return
        authorizeInBrowser(activity, app, "reconnect" to retry)
    }

    /** The account of a network the user signed in to. */
    fun addAccount(account: SocialTarget)

    /** The accounts the user signed in to were read ([accounts]). */
    fun onAccountsLoaded(accounts: List<SocialTarget>) {}

    /** What the screen says about signing in, shown while the user hasn't; empty when nothing. */
    fun getSignInMessage(): String = ""

    /**
     * The network a browser authorization was for ([Event.data]) accepted it, and told the
     * server ("cmdOAuth2Authorized", for the screen whose hash code is [Event.number]): the account
     * the server connected, the last of the network's it lists ([Cache.loadSocialTargets]), becomes
     * the user's ([addAccount]).
     */
    fun handleOAuthAuthorized(event: Event) {
        if (event.command != "cmdOAuth2Authorized" || event.number != hashCode())
            return
        val app = event.data as? App ?: return
        logDebug("Authorize: ${app.name} connected")
        scopeOf(this).launchSafely { Cache.loadSocialTargets()?.lastOrNull { it.app == app }?.let { addAccount(it) } }
    }
}

/**
 * A screen that connects the user's social accounts and pages ([SocialTarget]s): it signs in to a
 * network ([startAuth]) and hears of the targets that were added, changed or removed. The targets
 * are kept on the device ([socialTargets]).
 */
interface SocialTargetsHost : Authenticator {

    /** The Facebook callbacks the screen hands its activity results to. */
    val callbackManager: CallbackManager

    /** The activity of the screen. */
    fun toolbarActivity(): ToolbarActivity? =
        this as? ToolbarActivity ?: (this as? Fragment)?.activity as? ToolbarActivity

    /** The screen's progress indicator, shown (View.VISIBLE) while a network's targets load. */
    var loadingVisibility: Int
        get() = toolbarActivity()?.progressVisibility ?: View.GONE
        set(value) {
            val screen = this as? ScreenFragment
            if (screen != null) screen.showProgress(value) else toolbarActivity()?.progressVisibility = value
        }

    /**
     * Shows that the screen works on its targets (signing in, posting): [resId] 0 starts it, any
     * other value ends it; see [loadingVisibility].
     */
    fun setProcessing(resId: Int) {
        loadingVisibility = if (resId == 0) View.VISIBLE else View.GONE
    }

    /** The targets the user has connected; see [socialTargets]. */
    fun cachedTargets(): List<SocialTarget> = socialTargets()

    /** Targets were added to the user's ([added]), or replaced ones the user had ([updated]). */
    fun onTargetsAddedOrUpdated(added: List<SocialTarget>, updated: List<SocialTarget>)

    /** A target of the user's changed (a new token, say); see [onSocialTargets]. */
    fun onTargetChanged(target: SocialTarget) = onSocialTargets(listOf(target))

    /** The user removed [target]; see [onTargetsDeleted]. */
    fun onTargetDeleted(target: SocialTarget) = onTargetsDeleted(listOf(target))

    /** Forgets [targets] and tells the screens ("cmdSocialTargetsDeleted"). */
    fun onTargetsDeleted(targets: List<SocialTarget>) {
        storeSocialTargets(socialTargets() - targets.toSet())
        Event("cmdSocialTargetsDeleted", items = targets).send(0L)
    }

    /**
     * Keeps [targets], a network's accounts or pages the user just connected: those the user had
     * are replaced, the others added; then the screen hears which were which.
     */
    fun onSocialTargets(targets: List<SocialTarget>) {
        val stored = socialTargets()
        val (updated, added) = targets.distinct().partition { it in stored }
        storeSocialTargets(stored.filterNot { it in updated } + updated + added)
        onTargetsAddedOrUpdated(added, updated)
    }

    /** Keeps the accounts or pages [targets] of a network; see [onSocialTargets]. */
    fun addTargets(targets: List<SocialTarget>) = onSocialTargets(targets)

    /** The account of a network the user signed in to becomes one of their targets; see [onSocialTargets]. */
    override fun addAccount(account: SocialTarget) {
        loadingVisibility = View.GONE
        onSocialTargets(listOf(account))
    }

    /**
     * Connects the user's account on this network. Facebook pages are read with the Facebook
     * login ([FacebookReadPermissionsHandler]); networks the scheduler posts to itself are
     * authorized in the browser ([showSignIn]); networks the app only reminds the user about get
     * a reminder target at once. [exists] tells whether the user has a target on the network
     * already, [follow] whether to follow the app's own account there.
     */
    override fun App.startAuth(exists: Boolean, follow: Boolean) {
        val activity = toolbarActivity() ?: return
        when {
            this == App.FACEBOOK ->
                FacebookReadPermissionsHandler(this@SocialTargetsHost, FACEBOOK_PAGE_PERMISSIONS).let { onGranted ->
                    activity.performWithFbReadPermissions(callbackManager, FACEBOOK_PAGE_PERMISSIONS) { granted -> onGranted(granted.orEmpty()) }
                }
            canPostToProfile || canPostToPages -> {
                loadingVisibility = View.VISIBLE
                authorizeInBrowser(activity, this, "reconnect" to exists, "follow" to follow)
            }
            else -> onSocialTargets(listOf(SocialTarget(this, key, label)))
        }
    }

    /** Handles what the sign-ins report ([handleOAuthAuthorized]). */
    fun onEventMainThread(event: Event) = handleOAuthAuthorized(event)
}

/**
 * Opens the site's authorization of [app] in the browser, with the yes/no [options] the network is
 * asked for; the screen ([Authenticator]) is remembered to hear of the answer. A device without a
 * browser is told it can't be done.
 */
private fun Authenticator.authorizeInBrowser(activity: Activity, app: App, vararg options: Pair<String, Boolean>) {
    // OAuth2RedirectActivity reads it back from the user's preferences
    prefs.put(OAUTH_REQUESTER_KEY, hashCode())
    val uri = Uri.parse(ConfigLoader.webUrl + "schedulepost/" + app.nameLowerCase() + "/authorize").buildUpon()
        .appendQueryParameter("state", app.oauthState())
        .apply { options.forEach { (name, value) -> appendQueryParameter(name, if (value) "1" else "0") } }
        .build()
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
        logException(e)
        (this as? SocialTargetsHost)?.loadingVisibility = View.GONE
        activity.toastRequestProcessingError()
    }
}
