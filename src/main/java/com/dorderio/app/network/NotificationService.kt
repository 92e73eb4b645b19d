/*
 * Runs queued intents one at a time behind one status notification, and shows progress, success
 * and failure notifications with cancel, cancel-all and Next actions. Subclasses implement
 * onHandleIntent, and onStartCommand decides for each intent whether to cancel work, queue the
 * intent or run it. showNotification records the current id and posts through startForeground or
 * the notification manager. processQueue either starts the queue head or stops the service.
 * Companion maps, shared by all subclasses, link URIs to ids and ids to service class names, and
 * record which service classes are running.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import resources.notificationShowsAppName as isAppNameHidden
import resources.accentColor as notificationColor
import resources.getString as resString
import logging.formatForLog as formatLog
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.hideUrl
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.isOfflineMode
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.addAction
import com.dorderio.core.util.ensureNotificationChannel
import com.dorderio.core.util.getNotificationServicePendingIntent
import com.dorderio.core.util.setHeading
import com.dorderio.flyers.R
import com.dorderio.app.utilities.isOnline
import logging.logDebug
import logging.logInfo
import org.jetbrains.anko.notificationManager
import config.AppInfo as Constants
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

abstract class NotificationService : Service() {
    companion object {
        const val EXTRA_FROM_QUEUE_PENDING_INTENT = "NotificationService:Internal:FROM_QUEUE_PENDING_INTENT"
        private const val EXTRA_CANCEL_NOTIFICATION = "NotificationService:Internal:CANCEL_NOTIFICATION"
        const val EXTRA_CANCEL_ALL = "NotificationService:Internal:CANCEL_ALL"

        /**
         * Caches each URI's id, so later lookups for the same URI return the stored value without
         * hashing again.
         */
        val notificationIds = LinkedHashMap<String, Int>()

        // A hash code of 0 is not a valid notification id, so it is replaced by 1
        fun notificationIdFor(uri: String) = notificationIds.getOrPut(uri) { uri.hashCode().let { if (it == 0) 1 else it } }!!

        /** Same as [notificationIdFor] */
        fun notificationId(uri: String) = notificationIdFor(uri)

        /**
         * Holds class names, which setRunning adds and removes. It is backed by a concurrent map
         * so other threads can read it while services change it.
         */
        val runningServices = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

        /** Same as [runningServices] */
        val activeServices: MutableSet<String> get() = runningServices

        /** The class name of the service that shows each notification now, by notification id */
        val notificationServices = ConcurrentHashMap<Int, String>()

        val NONE: NotificationService? = null
    }

    /**
     * Id of the notification this instance shows now; showNotification sets it, and null tells
     * resetNotification and hideNotification that none is current.
     */
    protected var notificationId: Int? = null
    /**
     * Whether the current notification was posted as progress; a cancel calls onIdle only when it
     * was.
     */
    private var isProgress = false
    var isRunning = false
        private set
    var isQueueing = false
        private set
    /**
     * Id a cancel was aimed at while queueing; when isQueueing is true and this is null,
     * isPendingFor matches every URI.
     */
    protected var queuedId: Int? = null

    /**
     * Pending intents, oldest first; onStartCommand, processQueue and showSuccessNotification take
     * them from the head.
     */
    val intentQueue = ConcurrentLinkedQueue<Intent>()

    /**
     * By default every foreground decision follows this one; a subclass can override a single hook
     * to change only that decision.
     */
    open fun isForeground() = true
    open fun shouldRunForeground() = isForeground()
    protected open fun keepsForeground() = isForeground()

    protected open val uploadIcon get() = android.R.drawable.stat_sys_upload
    protected open val uploadDoneIcon get() = android.R.drawable.stat_sys_upload_done
    private val warningIcon = android.R.drawable.stat_sys_warning

    /**
     * The request code is the URI's notification id, so repeated calls for one URI share a request
     * code.
     */
    fun createPendingIntent(uri: String, intent: Intent) =
        getNotificationServicePendingIntent(this, notificationIdFor(uri), intent, isForeground())

    open val processingText: String get() = resString(R.string.processing)

    /**
     * A foreground progress notification is ongoing and not auto-cancelled, and a background one
     * is the reverse.
     */
    open fun createBaseBuilder(): NotificationCompat.Builder {
        ensureNotificationChannel(this, "2.info", resString(R.string.system))

        return NotificationCompat.Builder(this, "2.info")
                .setSmallIcon(uploadIcon)
                .setColor(notificationColor())
                .setAutoCancel(!isForeground())
                .setOngoing(isForeground())
    }

    open fun buildProgressNotification(
        uri: String,
        text: String,
        progress: Int = 100,
        indeterminate: Boolean = false,
        showAlways: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = createBaseBuilder()
    ): NotificationCompat.Builder {
        val heading = processingText

        notificationBuilder.setProgress(100, progress, indeterminate)
            .setContentText(text)
            .setHeading(heading)

        // With showAlways false the notification is always posted and marked as progress. With it
        // true it is posted only by a foreground service and not marked.
        if (isForeground() || !showAlways) {
            showNotification(uri, notificationBuilder, isProgress = !showAlways)
            logDebug("Displayed progress notification for ${uri.hideUrl()}, text $heading -- $text")
        }

        return notificationBuilder
    }

    protected open fun enqueue(intent: Intent) {
        intentQueue.offer(intent)
    }

    /**
     * Synchronized on the instance, so posting and the running-state change cannot interleave with
     * processQueue or onStartCommand.
     */
    fun showNotification(uri: String, builder: NotificationCompat.Builder, done: Boolean = false, isProgress: Boolean = false) = synchronized(this) {
        val id = notificationIdFor(uri)
        notificationId = id
        notificationServices[id] = this::class.java.name

        this.isProgress = isProgress

        if (isForeground()) {
            // startForeground both promotes the service and posts the notification under this id.
            startForeground(id, builder.build())
        } else {
            notificationManager.notify(id, builder.build())
        }

        // A done notification is detached with stopForeground(false) so it stays visible. The
        // delayed call repeats this after 100 ms only if no new task has set the service running
        // again.
        if (done) {
            if (isForeground()) {
                stopForeground(false)

                runDelayed(100L) {
                    if (!isRunning) {
                        stopForeground(false)
                    }
                }
            }

            setRunning(false)
        }
    }

    /**
     * Posts a loading placeholder under the instance's own key, then runs the queue head or shuts
     * down if the queue is empty.
     */
    protected open fun onAppKilled() {
        logInfo("Service ${this::class.java.name} was destroyed due to whole app being killed")

        buildProgressNotification(toString(), resString(R.string.loading), indeterminate = true, showAlways = true)

        processQueue()
    }

    /**
     * When an intent runs, its handler is expected to post a done notification or hide one, and
     * that is what ends the running state.
     */
    private fun processQueue() = synchronized(this) {
        if (intentQueue.isNotEmpty()) {
            setRunning(true)
            onHandleIntent(intentQueue.remove())
        } else {
            notificationId = null
            isProgress = false
            if (isForeground())
                stopForeground(true)
            // On SDK below O, or for a background service, the idle service stops itself;
            // otherwise a foreground service only leaves the foreground.
            if (!isForeground() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                stopSelf()
            setRunning(false)
        }
    }

    protected abstract fun onHandleIntent(intent: Intent)

    open fun onIdle() {}

    open fun onCancelAll() {}

    override fun onBind(intent: Intent): IBinder? = null


    /**
     * The forced reset posts the loading placeholder at once and clears the current id, so the
     * first real task starts from a fresh notification.
     */
    override fun onCreate() {
        super.onCreate()

        resetNotification(true)
    }

    /**
     * Branches in order: cancel or cancel-all, queue while running, run the oldest queued intent,
     * run this intent, or handle a null intent as a restart. The result is the superclass's start
     * mode.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int) = synchronized(this) {
        logDebug("Handling notification service intent ${intent?.extras ?: intent}".formatLog())

        // When the extra holds a boolean, as createCancelIntent puts it, getIntExtra yields the
        // default 0, so cancelId is non-zero only for an id extra.
        val cancelId = if (intent?.hasExtra(EXTRA_CANCEL_NOTIFICATION) == true)
            intent.getIntExtra(EXTRA_CANCEL_NOTIFICATION, 0)
        else
            0

        val cancel = cancelId != 0 || intent?.getBooleanExtra(EXTRA_CANCEL_NOTIFICATION, false) == true

        // A cancel-all also happens, without the extra, when the user is logged out or has an
        // empty user id, unless offline mode is on.
        val cancelAll = intent?.getBooleanExtra(EXTRA_CANCEL_ALL, false) == true || (!isLoggedIn || com.dorderio.app.utilities.getUserId().isEmpty()) && !isOfflineMode

        if (cancelAll || cancel) {
            val idToHide = notificationId

            // An id cancel acts only when it matches the current notification. A boolean cancel
            // always acts on the current task.
            if (cancelAll || (if (cancelId != 0) idToHide != null && cancelId == idToHide else cancel)) {
                val wasProgress = isProgress

                // The placeholder keeps a foreground notification up while the task is dropped and
                // the queue moves on.
                buildProgressNotification(cancelId.takeUnless { it == 0 }?.toString() ?: toString(), resString(R.string.loading), indeterminate = true, showAlways = true)

                setQueueing(true)

                // A cancel-all empties the queue before onCancelAll runs, so the processQueue call
                // below finds nothing and stops the service.
                if (cancelAll)
                    intentQueue.clear().also { onCancelAll() }
                else
                    queuedId = if (idToHide != null && cancelId == idToHide) cancelId else idToHide

                // onIdle runs before processQueue, while the cancelled task's state is still in
                // place.
                if (wasProgress)
                    onIdle()

                processQueue() // also sets the running state and closes the notification for the current task
            } else if (!isRunning || !keepsForeground() || idToHide == null) {
                hideCurrentNotification(true) // also closes this notification
            }

            (cancelId.takeUnless { it == 0 } ?: idToHide)?.takeIf { it != 0 }?.let(notificationManager::cancel)
        } else if (keepsForeground() && isRunning && intent != null) {
            resetNotification()

            // A new intent waits in the queue while the service runs. While it doesn't, one that
            // didn't come from a Next action is queued behind the older intents, and the oldest runs.
            enqueue(intent)
        } else if (keepsForeground() && intent?.getBooleanExtra(EXTRA_FROM_QUEUE_PENDING_INTENT, false) == false && !intentQueue.isEmpty()) {
            setRunning(true)

            setQueueing(false)

            resetNotification()

            enqueue(intent)
            onHandleIntent(intentQueue.remove())
        } else if (intent != null) {
            setRunning(true)

            setQueueing(false)

            resetNotification()

            // filterEquals compares action, data, type, class and categories but not extras, so
            // this removes the queued intent that the Next action was built from.
            if (intent.getBooleanExtra(EXTRA_FROM_QUEUE_PENDING_INTENT, false))
                intentQueue.firstOrNull { it.getBooleanExtra(EXTRA_FROM_QUEUE_PENDING_INTENT, false) && it.filterEquals(intent) }?.let { intentQueue.remove(it) }

            onHandleIntent(intent)
        } else {
            // A null intent reaches here, as when the system restarts a sticky service.
            onAppKilled()
        }

        super.onStartCommand(intent, flags, startId)
    }

    /**
     * Cancels the notification and forgets which service owns it. When processNext is set, it
     * first posts a placeholder and runs the next intent.
     */
    open fun hideNotification(uri: String, processNext: Boolean = false) {
        logDebug("Hide notification for service ${this::class.java.name}")

        val idToHide = notificationId

        // A foreground service with no current id uses its own key, the one that resetNotification
        // and onAppKilled post under.
        val idToHide2 = if (idToHide == null && isForeground())
            toString()
        else
            uri

        val id = notificationIdFor(idToHide2)

        if (processNext) {
            buildProgressNotification(idToHide?.let { uri } ?: toString(), resString(R.string.loading), indeterminate = true, showAlways = true)

            // The current id is cleared before processQueue only when it is the one being hidden,
            // so a newer notification keeps its id.
            if (idToHide != null && id == idToHide) {
                notificationId = null
                isProgress = false
            }

            processQueue()
        }

        // The cancel comes after processQueue, so the id is removed from notificationServices even
        // when the next task has just used it.
        notificationManager.cancel(id)
        notificationServices.remove(id)
    }

    /**
     * Clears the id after hideNotification, so the id is also null when the next task started by
     * processQueue had set one.
     */
    fun hideCurrentNotification(processNext: Boolean) {
        hideNotification(toString(), processNext)
        if (processNext)
            notificationId = null
    }

    /**
     * When the notification is not final, it takes the next queued intent and runs it at once. The
     * success notification then stays up without ending the running state.
     */
    open fun showSuccessNotification(uri: String, text: String, heading: String?, pendingIntent: PendingIntent?, isFinal: Boolean, configure: ((NotificationCompat.Builder) -> Unit)?) {
        ensureNotificationChannel(this, "2.info", resString(R.string.system))

        val notification = NotificationCompat.Builder(this, "2.info")
            .setSmallIcon(uploadDoneIcon)
            .setColor(notificationColor())
            .setAutoCancel(true)
            .setOngoing(false)
            .setContentText(text)
            .setContentIntent(pendingIntent ?: createCancelIntent())
            .setDeleteIntent(createCancelAllIntent())
            .apply {
                // An explicit heading wins; otherwise the app name is the title unless
                // isAppNameHidden() returns true.
                if (heading != null)
                    setHeading(heading)
                else if (!isAppNameHidden())
                    setContentTitle(Constants.APP_NAME)

                configure?.invoke(this)

                // The Next action is added before polling, so it points at the intent that is
                // about to run.
                if (!isFinal)
                    addNextAction(this)
            }

        val nextIntent = if (isFinal) null else synchronized(this) { intentQueue.poll() }

        // done is true only when nothing follows, so the service stops running after the last
        // task.
        showNotification(uri, notification, nextIntent == null)
        logDebug("Displayed success notification for ${uri.hideUrl()}, text $text")

        if (nextIntent != null) synchronized(this) {
            onHandleIntent(nextIntent)
        }
    }

    /**
     * putExtra changes the queued intent itself, so the queued copy carries the flag that
     * onStartCommand matches on. Returns null when the queue is empty.
     */
    fun addNextAction(builder: NotificationCompat.Builder) =
        intentQueue.peek()?.let { nextIntent ->
            builder.addAction(
                R.drawable.ic_arrow_forward_24dp,
                R.string.next,
                getNotificationServicePendingIntent(
                    this,
                    nextIntent.hashCode(),
                    nextIntent.putExtra(EXTRA_FROM_QUEUE_PENDING_INTENT, true),
                    isForeground()
                )
            )
        }

    /**
     * A random request code gives each cancel PendingIntent its own slot, so one does not replace
     * another. Background services get null.
     */
    fun createCancelIntent() =
        if (isForeground())
            getNotificationServicePendingIntent(this, UUID.randomUUID().hashCode(), Intent(this, this::class.java).putExtra(EXTRA_CANCEL_NOTIFICATION, true), isForeground())
        else
            null

    fun createCancelAllIntent() =
        if (isForeground())
            getNotificationServicePendingIntent(this, UUID.randomUUID().hashCode(), Intent(this, this::class.java).putExtra(EXTRA_CANCEL_ALL, true), isForeground())
        else
            null

    /**
     * Does nothing when a task already has a notification, unless forced.
     */
    fun resetNotification(force: Boolean = false) {
        if (force || notificationId == null) {
            buildProgressNotification(toString(), resString(R.string.loading), indeterminate = true, showAlways = true)
            // Clears the id that the placeholder just set, so the placeholder does not count as a
            // task's notification.
            notificationId = null
            // A service that should not run in foreground hides the placeholder at once. Unforced,
            // it is marked running because it is about to handle work.
            if (!shouldRunForeground()) {
                synchronized(this) {
                    hideCurrentNotification(force)
                    if (!force)
                        setRunning(true)
                }
            }
        }
    }

    /**
     * Changes the shared set only when the state changes, so repeated calls do not add or remove
     * the class name twice.
     */
    fun setRunning(running: Boolean) {
        if (isRunning != running) {
            isRunning = running

            if (running)
                runningServices += this::class.java.name
            else
                runningServices -= this::class.java.name
        }
    }

    /**
     * Entering the queueing state clears queuedId, so by default isPendingFor matches every URI.
     */
    fun setQueueing(queueing: Boolean) {
        isQueueing = queueing

        if (queueing)
            queuedId = null
    }

    /**
     * For example, with isQueueing true and queuedId 42, only a URI whose id is 42 is pending;
     * with queuedId null every URI is.
     */
    fun isPendingFor(uri: String) =
        isQueueing && (queuedId == null || queuedId == notificationIdFor(uri))

    open fun showFailureNotification(
        intent: Intent?,
        uri: String,
        text: String,
        heading: String?,
        contentIntent: PendingIntent? = null,
        priority: Boolean = false,
        configure: (NotificationCompat.Builder.() -> Unit)? = null
    ) {
        // An explicit content intent comes first, then a retry built from the intent under the
        // URI's id, and then the cancel intent.
        val pendingIntent =
            if (contentIntent != null)
                contentIntent
            else if (intent != null)
                getNotificationServicePendingIntent(this, notificationIdFor(uri), intent, isForeground())
            else
                createCancelIntent()

        val notificationChannel = if (priority) "5.priority" else "4.error"

        ensureNotificationChannel(this, notificationChannel, resString(R.string.error))

        // Auto-cancel is set only with an explicit content intent. A priority failure is posted
        // with done false, so the service keeps running.
        NotificationCompat.Builder(this, notificationChannel)
            .setSmallIcon(warningIcon)
            .setColor(notificationColor())
            .setAutoCancel(contentIntent != null)
            .setOngoing(false)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setDeleteIntent(createCancelAllIntent())
            .apply {
                // The priority channel also gets the maximum priority; other failures get high
                // priority.
                setPriority(if (priority) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_HIGH)

                // When offline, the connection hint replaces any given heading.
                if (!isOnline)
                    setHeading(resString(R.string.please_check_your_connection))
                else if (heading != null)
                    setHeading(heading)
                else if (!isAppNameHidden())
                    setContentTitle(Constants.APP_NAME)

                // Without an explicit content intent, the retry action reuses the intent-based
                // PendingIntent chosen above, which cannot be null here because intent is set.
                if (intent != null)
                    addAction(R.drawable.ic_refresh_24dp, R.string.retry, if (contentIntent == null) pendingIntent!! else getNotificationServicePendingIntent(this@NotificationService, notificationIdFor(uri), intent, isForeground()))

                configure?.invoke(this)

                // Adding the Next action last lets the user move on past the failed task.
                addNextAction(this)
            }.let { showNotification(uri, it, done = !priority) }

        logDebug("Displayed failure notification for ${uri.hideUrl()}, text $heading -- $text")
    }
}
