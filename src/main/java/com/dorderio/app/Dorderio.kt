package com.dorderio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.work.Configuration
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.ApiRepository
import com.dorderio.app.model.ConfigRepository
import com.dorderio.app.model.DesignRepository
import com.dorderio.app.model.Event
import com.dorderio.app.model.FormatsRepository
import com.dorderio.app.model.PaymentRepository
import com.dorderio.app.model.SizeRepository
import com.dorderio.app.utilities.checkAutoCreationStatus
import com.dorderio.app.utilities.checkIfNeedsUpdate
import com.dorderio.app.utilities.handleConversion
import com.dorderio.app.utilities.getUserId as signedInUserId
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.portLegacyPreferences
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.core.base.Config
import com.dorderio.core.base.SessionListener
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import logging.logDebug
import logging.logException
import org.json.JSONObject
import resources.appContext
import com.dorderio.app.utilities.SessionListener as AppSessionListener

/**
 * The application. It starts what the rest of the app relies on ([onCreate]) and holds, in its
 * [Companion], the app-wide state and the repositories (through the application component, [di]).
 *
 * It is also the app's push subscription observer: once a user is signed in, the push tokens are
 * registered with the server ([SubscriptionObserver]).
 */
class Dorderio : Hilt_Dorderio(), SubscriptionObserver, Configuration.Provider {

    /** The user the push subscription is being registered for ("" for none). */
    @Volatile
    private var pushUserId: String = ""

    /** The activities started now; the app is in the foreground while there is one. */
    private var startedActivities = 0

    /** The editors started now. */
    private var startedEditors = 0

    override fun onCreate() {
        super.onCreate()
        instance = this
        appContext = this
        pushUserId = signedInUserId()

        // The session events (foreground, background, screens opened) and the session bookkeeping
        Config.activityListener = AppSessionListener()
        registerActivityLifecycleCallbacks(SessionListener())
        registerActivityLifecycleCallbacks(ActivityTracker())

        portLegacyPreferences()

        // Push registration: the events that ask for it (sign-in, session start, a new token)
        registerToEventBus()
    }

    /**
     * Fetches the remote configuration in the background: now with [force], otherwise only when it
     * is out of date.
     */
    fun reloadConfig(force: Boolean) {
        applicationScope.launch {
            configApi.fetchConfig(force)
        }
    }

    //region WorkManager

    /** WorkManager starts with this configuration when it is first asked for (there is no start-up initializer). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    //endregion

    //region Push subscription

    override val userId: String
        get() = pushUserId

    override fun setExternalUserId(externalUserId: String) {
        OneSignal.setExternalUserId(externalUserId)
    }

    /**
     * Registers the push subscription when asked (`cmdRegisterPushSubscription`, with the new
     * Firebase token as text when there is one), and notes whether an editor takes a redirect
     * (`cmdEditorCloseAndGo`).
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdRegisterPushSubscription" -> {
                pushUserId = signedInUserId()
                if (pushUserId.isEmpty())
                    return
                val token = event.text?.takeIf { it.isNotEmpty() }
                if (token != null)
                    silentSignInAfterPushSubscription(firebaseToken = token)
                else
                    silentSignInAfterPushSubscription()
            }
            "cmdEditorCloseAndGo" ->
                if (startedEditors > 0)
                    foregroundFlag = true
        }
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges) {
        val oneSignalId = stateChanges.to?.userId ?: return
        if (stateChanges.from?.userId != oneSignalId && pushUserId.isNotEmpty())
            silentSignInAfterPushSubscription(oneSignalId = oneSignalId)
    }

    //endregion

    /**
     * Counts the started activities and editors, and runs the actions waiting for sign-in on the
     * first screen that shows to a signed-in user after it: [activityCallback], then
     * [pendingActivityAction].
     */
    private inner class ActivityTracker : ActivityLifecycleCallbacks {
        override fun onActivityStarted(activity: Activity) {
            startedActivities++
            if (activity is EditorActivity)
                startedEditors++
        }

        override fun onActivityStopped(activity: Activity) {
            startedActivities--
            if (activity is EditorActivity)
                startedEditors--
        }

        override fun onActivityResumed(activity: Activity) {
            if (activity is SignIn || !isLoggedIn)
                return
            activityCallback?.let {
                activityCallback = null
                it(activity)
            }
            pendingActivityAction?.let {
                pendingActivityAction = null
                it(activity)
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        /** The running application; set as it starts. */
        lateinit var instance: Dorderio
            private set

        /** The application component, which holds the repositories. */
        val di: DaggerComponentFactory
            get() = instance.generatedComponent() as DaggerComponentFactory

        //region Configuration

        /** The remote configuration, read through its JSON accessors ([ConfigRepository.optJSONObject]). */
        val config: ConfigRepository get() = di.configApi

        /** The remote configuration's JSON, or null while none was ever fetched. */
        @JvmName("configJson")
        fun getConfig(): JSONObject? = config.json

        /** The remote configuration's JSON; see [getConfig]. */
        val remoteConfig: JSONObject? get() = config.json

        /** The remote configuration's JSON; see [getConfig]. */
        val appConfig: JSONObject? get() = config.json

        /** Fetches and checks the remote configuration. */
        val configApi: ConfigRepository get() = di.configApi

        /** Fetches and checks the remote configuration; see [configApi]. */
        fun configRepository(): ConfigRepository = di.configApi

        /**
         * The e-mail providers (the part after "@") that can't be used to register, from the
         * remote configuration (`auth.email_blacklist`); null when it names none.
         */
        val emailBlacklist: Set<String>?
            get() = config.optJSONObject("auth")?.optJSONArray("email_blacklist")?.let { array ->
                (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty)?.lowercase() }.toSet()
            }

        //endregion

        //region Repositories

        /** The calls to the servers and the account data (companies, credit, industries). */
        val repository: ApiRepository get() = di.repository

        /** The user's designs, held and on the server. */
        val designRepository: DesignRepository get() = di.designRepository

        /** The template collections of each company. */
        val formatsRepository: FormatsRepository get() = di.formatsRepository

        /** The template collections of each company; see [formatsRepository]. */
        val formatRepository: FormatsRepository get() = di.formatsRepository

        /** Which companies' collections were fetched; see [formatsRepository]. */
        val endpoints: FormatsRepository get() = di.formatsRepository

        /** The collections by cache key ([FormatsRepository.getList]); see [formatsRepository]. */
        val dataCache: FormatsRepository get() = di.formatsRepository

        /** The standard sizes of the custom size form. */
        val sizeRepository: SizeRepository get() = di.sizeRepository

        /** The prices of the plans and credit packs. */
        val paymentRepository: PaymentRepository get() = di.paymentRepository

        /** The prices of the plans and credit packs; see [paymentRepository]. */
        fun paymentRepository(): PaymentRepository = di.paymentRepository

        //endregion

        //region App state

        /**
         * What to do on the first screen that shows to a signed-in user (after the sign-in it
         * waits for); it runs once, then is cleared.
         */
        @Volatile
        var activityCallback: ((Activity) -> Unit)? = null

        /** A link to open on the first screen that shows to a signed-in user, after [activityCallback]. */
        @Volatile
        var pendingActivityAction: ((Activity) -> Unit)? = null

        /** Set to make the next sign-in screen drop [activityCallback]. */
        @Volatile
        var debugFlag: Boolean = false

        /** Set while a redirect is handed to an open editor, which closes and takes it. */
        @Volatile
        var foregroundFlag: Boolean = false

        /** The number of notifications the user has not seen, shown on the notifications button. */
        @Volatile
        var badgeCount: Int = 0

        /** A check of the user's purchases to run once the main screen shows; it runs once, then is cleared. */
        @Volatile
        var monitorPurchases: ((Activity) -> Unit)? = null

        /** The signed-in user's details as the server sends them, once they are synced; null before. */
        @Volatile
        var currentUser: JSONObject? = null

        /** The id of the user whose profile is shown now ("" while none is). */
        @Volatile
        var externalUserId: String = ""

        /**
         * The largest number of photos a grid template holds (`max_number_of_grid_photos` of the
         * standard sizes), up to which the grid list has pages to load.
         */
        @Volatile
        var retryLimit: Int = 9

        /** How many templates a page of a list without a format asks for: 30, and 50 on tablets. */
        val pageSize: Int
            get() = if (instance.resources.configuration.smallestScreenWidthDp >= 600) 50 else 30

        /** Work that outlives the screens (refreshes, uploads of state): cancelled only with the process. */
        val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

        //endregion

        //region Notifications and updates

        /**
         * Opens what the notification payload [json] points at: its link (`gcm.n.link_android`,
         * `gcm.n.link`, the Pinpoint `pinpoint.deeplink` (the `gcm.` keys don't reach a message's
         * data), `url`, or the `u` of a `custom` payload) through the app's deep-link router
         * ([RedirectActivity]), or the app itself when it has none. [source] says where it came
         * from (1: the user tapped a notification).
         */
        fun handleNotification(context: Context, json: JSONObject, source: Int) {
            val link = listOf("gcm.n.link_android", "gcm.n.link", "pinpoint.deeplink", "url")
                .firstNotNullOfOrNull { key -> json.optString(key).takeIf { it.isNotEmpty() } }
                ?: json.optJSONObject("custom")?.optString("u")?.takeIf { it.isNotEmpty() }
            logDebug("Notification opened (source $source), link: $link")

            val intent = if (link != null)
                Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(context, RedirectActivity::class.java)
            else
                context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
            if (context !is Activity)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Handles a push message the app itself acts on, before it is shown. A progress message of
         * an automation (it carries the automation's `id` and a `status`, `progress`, `design_id`,
         * `folder_id` or `company_id`) updates the designs being created, and is not shown once it
         * is handled there. A finished PDF job's message (the `url` of its `.json` data) has its
         * results downloaded ([handleConversion]), and is not shown either. Any other message counts
         * as a new notification for the badge. Returns
         * true when the message is handled and must not be shown.
         */
        fun onNotificationReceived(context: Context, title: String?, body: String?, data: JSONObject, notificationId: Int): Boolean {
            val isAutomation = data.has("id") && listOf("status", "progress", "design_id", "folder_id", "company_id").any(data::has)
            if (isAutomation) {
                val inForeground = instance.startedActivities > 0
                return try {
                    // Called on the messaging service's worker thread, which may wait
                    runBlocking { data.checkAutoCreationStatus(context, inForeground) }
                } catch (e: RuntimeException) {
                    logException(Exception("Automation message $notificationId ($title) could not be handled", e))
                    false
                }
            }

            // A finished PDF job (merge, split, conversion) pushes the address of its data
            // (`…/<endpoint>-<id>.json`), which loadConversionData reads: its results are downloaded
            // (on the main thread, where it shows its progress)
            val conversion = data.optString("url").takeIf { it.endsWith(".json") }
            if (conversion != null) {
                Handler(Looper.getMainLooper()).post { context.handleConversion(conversion) }
                return true
            }

            badgeCount++
            Event("cmdNewNotifications", body.orEmpty()).post(0L)
            return false
        }

        /** Checks whether the app must or should be updated, at most once an hour, and tells [activity]'s user. */
        fun checkForUpdates(activity: Activity) {
            activity.checkIfNeedsUpdate(null)
        }

        //endregion
    }
}
