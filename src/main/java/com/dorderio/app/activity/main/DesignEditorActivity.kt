package com.dorderio.app.activity.main

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.app.NotificationCompat
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.editor.OnlineSearchBox
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.PrintOrder
import com.dorderio.app.model.Project
import com.dorderio.app.model.ProjectPage
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.Size
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.network.DownloadProjectService.Companion.putBleedExtras
import com.dorderio.app.network.EditorSaveService
import com.dorderio.app.network.EditorUploader
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.Format
import com.dorderio.app.network.MethodType
import com.dorderio.app.network.silentSignInWithStoredCredentials as signInSilently
import com.dorderio.app.utilities.activeCompanyIdString
import com.dorderio.app.utilities.getNetworkStatus
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.app.model.updateProjectInCachesWithDefaults
import com.dorderio.app.ui.compose.editor.EditorTopBarActionType
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.deserialize
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.startNotificationService
import com.dorderio.core.util.alert
import com.dorderio.core.util.showProgressDialog as progressDialogOf
import com.dorderio.core.util.showWithContentDescriptions
import com.dorderio.flyers.R
import com.google.android.material.snackbar.Snackbar
import config.ConfigLoader
import config.Server
import common.ScreenId
import logging.Logger2 as Logger
import o.AppBridge
import o.runJs
import o.sendCommand
import o.sendWithCallbacks
import o.callJsFunction
import com.dorderio.app.utilities.toBase64
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.WeakHashMap
import kotlin.jvm.internal.Ref
import kotlin.math.min

/**
 * The design editor: a design (project) of the server opened page by page in the web editor
 * (`activity_editor`'s WebView, loading `<site>editor/?id=<encoded id>`), with the native tool
 * bars, element actions and pull-out pickers of [EditorActivity] around it.
 *
 * The two sides talk through the JavaScript bridge: the app calls the editor's script API
 * ([AppBridge]), the editor page reports its events through [JavaScriptInterface], and each event
 * goes to the listeners registered in [setUpEditorEventListeners]. While the editor page isn't there
 * to answer (not loaded yet, or not reachable), the page shown is kept and changed by
 * [DesignDocument], which answers the same script API and sends the same events, so the tools act on
 * the design either way. Pages are stored on the server (`PUT business/projects/{id}/pages/{page}`)
 * after each change; the save state is reported through [EditorSaveService] when the editor is in the
 * background.
 *
 * Intent extras: `argProject` (the design as JSON) or `argProjectId`, `argEditorCurrentPage`
 * (1-based), `argUrlString` (an editor URL to open instead, such as `editor/create?…`), the scripts
 * `argOnEditorLoadedJsStringToRun` and `argOnPageChangedJsStringToRun`, `argPreviewUrl` and
 * `argPreviewBlankSize` (shown while loading), `argRestrictedTemplate`, `argFolderId`, the print
 * check `argPrintOrder`, `argPrintPages`, `argPrintRepairProject`, and the export on load
 * `argExportFormat`, `argExportPages`, `argQuality`, `argShareToPackage`.
 */
@SuppressLint("SetJavaScriptEnabled")
class DesignEditorActivity : Hilt_DesignEditorActivity(arrayOf<EditorTopBarActionType>()), DesignDocument.Host, OnlineSearchBox {

    /** What to do once the page is stored. The names of the exports are those of ExportFlow. */
    enum class ActionOnSave {
        SHARE,
        DOWNLOAD,
        PRINT,
        SCHEDULE,
        PAGE_ORDER,
        EXIT
    }

    /** The steps of the print check, each shown in its pull-out. */
    enum class PrintStep(val screen: Screen, val titleId: Int) {
        IMAGES(Screen.PULL_OUT_PRINT_IMAGES, R.string.images),
        BLEED(Screen.PULL_OUT_PRINT_BLEED, R.string.get_print_ready),
        PROOF(Screen.PULL_OUT_PRINT_PROOF, R.string.review_pdf_proof)
    }

    /** Where the alignment tools move the selection; each tool button has its own view id. */
    enum class Alignment(val key: String) {
        LEFT("left"),
        CENTER("center"),
        RIGHT("right"),
        TOP("top"),
        MIDDLE("middle"),
        BOTTOM("bottom");

        val viewId: Int = View.generateViewId()
    }

    /** What the selection is aligned to. */
    enum class AlignRelativeTo(val key: String) {
        PAGE("page"),
        SELECTION("selection")
    }

    /** A download of the design queued until the ones before it are done. */
    class PendingExport(val format: Format, val pages: List<Int>, val quality: String, val shareToPackage: String?) {
        override fun toString() = "${format.name}:${pages.joinToString(",")}:$quality"
    }

    /**
     * The object the editor page calls (as `window.AndroidApp`): its events, and the files it
     * produces for download or sharing. Every call is handed to the main thread.
     */
    class JavaScriptInterface(val activity: DesignEditorActivity) {
        /** The page has loaded and takes the script API from now on. */
        @JavascriptInterface
        fun onEditorReady() = activity.runOnUiThread {
            activity.findViewById<WebView>(R.id.webView)?.let { AppBridge.markPageReady(it) }
        }

        /** An event of the editor: its name, its data (JSON object), its arguments (JSON array), the callback id. */
        @JavascriptInterface
        fun postMessage(event: String, json: String?, args: String?, callbackId: String?) = activity.runOnUiThread {
            activity.onEditorEvent(
                event,
                json?.takeIf { it.isNotBlank() && it != "null" }?.let { JSONObject(it) } ?: JSONObject(),
                args?.takeIf { it.isNotBlank() && it != "null" }?.let { JSONArray(it) } ?: JSONArray(),
                callbackId
            )
        }

        /** A file the editor made (a data URL) to store in Downloads, or to share with [shareToPackage]. */
        @JavascriptInterface
        fun downloadFile(dataUrl: String, name: String?, shareToPackage: String?) = activity.runOnUiThread {
            val project = activity.project ?: return@runOnUiThread
            val export = activity.downloadQueue.peek() ?: PendingExport(Format.PNG, listOf(activity.currentPage - 1), Format.PNG.defaultQuality, shareToPackage)
            val task = DownloadFileTask(
                this, dataUrl, Ref.ObjectRef<String>().apply { element = name ?: project.title },
                name?.takeIf { it.isNotBlank() } ?: project.title.ifBlank { "design" }, shareToPackage ?: export.shareToPackage,
                com.dorderio.app.network.NotificationService.notificationIdFor(export.toString()), project, export.format, export
            )
            val context = c7.AsyncContext(activity)
            Thread { task(context) }.start()
        }
    }

    // region State the editor's lambdas read and write

    var project: Project? = null
    var projectId: String? = null
    /** The page shown, 1-based. */
    var currentPage = 1
    var restrictedTemplate: RestrictedTemplate? = null
    /** The folder the design is kept in (for the caches). */
    var cacheData = 0L

    var eventListener: EditorEventListener? = null
    /** The listener of failed saves, through which its follow-up actions find this editor. */
    var saveFailedListener: DesignEditorActivitySetUpEditorEventListeners10? = null
    lateinit var document: DesignDocument
        private set
    var networkCallback: EditorNetworkCallback? = null

    var editorLoaded = false
    var isEditorReady = false
    var isProjectLoaded = false
    var isEditorAwaitingSave = false
    var isElementChanged = false
    var isPageInfoRefreshable = false
    var isExportRequested = false
    var isShareInProgress = false
    var isResizeInProgress = false
    var isBackgroundChanged = false
    var hasRetriedSilentSignIn = false
    var canSave = false
    var canUndo = false
    var canRedo = false
    var closing = false
    var isSaving = false
    var isSnackbarShown = false
    var shouldRememberLastEdited = true

    var historyVersion = -1
    var maxRetryCount = 0
    var createTimeMillis = 0L
    /** The network status when the last save started (see getNetworkStatus). */
    var lastAction = ""
    var actionOnSave: ActionOnSave? = null
    var pendingEvent: Event? = null

    var onEditorLoadedJs: String? = null
    var onPageChangedJs: String? = null
    var ranOnPageChangedJs = false
    /** The preview shown while the editor loads. */
    var pendingPageId: String? = null
    /** The page number and the file of the last preview made of the page. */
    var pendingArgs: Pair<Int, String>? = null

    /** Uploads and placements still running, by id. */
    val activeFunctions: MutableSet<String> = LinkedHashSet()
    /** Licensed media on the page waiting to be paid for, by element (or license) id. */
    val elementsById: MutableMap<String, Media> = LinkedHashMap()
    /** The pages (ids) changed in this session. */
    val editedDesignIds: MutableSet<Long> = LinkedHashSet()
    /** The pages whose stored history version was offered or restored already. */
    val selectedElementIds: MutableSet<Long> = LinkedHashSet()

    var snackbar: WeakReference<Snackbar>? = null
    var snackbarRef2: WeakReference<Snackbar>? = null
    var connectionRestoredSnackbar: WeakReference<Snackbar>? = null
    var dialog: Dialog? = null

    val downloadQueue: LinkedList<PendingExport> = LinkedList()
    var downloadNotificationBuilder: NotificationCompat.Builder? = null
    var notificationBuilder: NotificationCompat.Builder? = null

    /** The element whose background is being removed. */
    var backgroundRemovalTarget: String? = null
    var actionsLayout: View? = null
    var actionContainer: View? = null
    val initialMainLayoutId = mainLayoutId

    // endregion

    // region Print check state

    var printOrderJson: PrintOrder? = null
    val printOrder: PrintOrder? get() = printOrderJson
    /** The page indexes to check for print, until the check opens. */
    var printPages: IntArray? = null
    var printStep: PrintStep? = null
    var isAutoAdvancing = false
    var bleedShown = false
    var bleedEnabled = false
    var bleedPresent = false
    var bleedAbsent = false
    /** The result of the current print step, null while it runs. */
    var awaitingBoolean: Boolean? = null
    private var bleedMargins: JSONObject? = null

    // endregion

    private var webViewReady = false
    private var autosavePending = false
    private var currentLayers: List<EditorElement> = emptyList()
    private val passedInUrl: String? get() = intent.getStringExtra("argUrlString")

    /** The editor's flavour (the app variant the editor page is opened for). */
    val variant: String
        get() = getString(R.string.app_name)

    val layersPickerShown: Boolean get() = isLayersPickerShown()

    val isOrderPrintAvailable: Boolean
        @JvmName("isOrderPrintAvailableValue") get() = project?.let { it.pages.isNotEmpty() && it.pages.all { page -> page.unit != "px" } } ?: false

    fun isOrderPrintAvailable(): Boolean = isOrderPrintAvailable

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        createTimeMillis = System.currentTimeMillis()
        super.onCreate(savedInstanceState)
        synchronized(liveEditors) { liveEditors[this] = true }
        readIntent(intent)
        document = DesignDocument(this)
        eventListener = EditorEventListener()
        setUpEditorEventListeners()
        // The print check's Next: the step shown passed (the button is off while it fails)
        findViewById<View>(R.id.bAccept)?.setOnClickListener { printStep?.let { finishPrintStep(it, true) } }
        setUpWebView()
        registerNetworkCallback()
        loadPreview()
        startLoading()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val sameProject = intent.getStringExtra("argProjectId")?.let { it == projectId }
            ?: intent.getStringExtra("argProject")?.deserialize<Project>()?.encodedId?.let { it == projectId } ?: true
        readIntent(intent)
        if (!sameProject || !editorLoaded)
            startLoading()
        else {
            onEditorLoadedJs?.let { js ->
                findViewById<WebView>(R.id.webView)?.runJs(js)
                onEditorLoadedJs = null
                intent.removeExtra("argOnEditorLoadedJsStringToRun")
            }
            if (printPages != null) startPrintFlow()
        }
    }

    override fun onPause() {
        super.onPause()
        if (::document.isInitialized && document.changed) save(true)
    }

    override fun onDestroy() {
        synchronized(liveEditors) { liveEditors.remove(this) }
        networkCallback?.let { callback -> runCatching { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(callback) } }
        networkCallback = null
        destroyWebView()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (printStep != null) {
            finishPrintFlow()
            return
        }
        if (hideEditorAction() || closeLayers() || hideSecondaryToolsIfOpen())
            return
        if (activeFunctions.isNotEmpty()) {
            askToCancelUploads { saveWithAction(ActionOnSave.EXIT) }
            return
        }
        if (isEditorAwaitingSave) {
            SaveAndExit2(this)()
            return
        }
        saveWithAction(ActionOnSave.EXIT)
    }

    private fun readIntent(intent: Intent) {
        intent.getStringExtra("argProject")?.deserialize<Project>()?.let {
            project = it
            projectId = it.encodedId
        }
        intent.getStringExtra("argProjectId")?.let { id -> if (project?.encodedId != id) project = null; projectId = id }
        currentPage = intent.getIntExtra("argEditorCurrentPage", currentPage).coerceAtLeast(1)
        cacheData = intent.getLongExtra("argFolderId", project?.folderId ?: cacheData)
        onEditorLoadedJs = intent.getStringExtra("argOnEditorLoadedJsStringToRun")
        onPageChangedJs = intent.getStringExtra("argOnPageChangedJsStringToRun")
        pendingPageId = intent.getStringExtra("argPreviewUrl")
        restrictedTemplate = intent.getStringExtra("argRestrictedTemplate")?.deserialize<RestrictedTemplate>()
        printOrderJson = intent.getStringExtra("argPrintOrder")?.deserialize<PrintOrder>()
        printPages = intent.getIntArrayExtra("argPrintPages")
            ?: intent.getIntegerArrayListExtra("argPrintPages")?.toIntArray()
    }

    // endregion

    // region The web editor and its bridge

    private fun setUpWebView() {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(JavaScriptInterface(this), "AndroidApp")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webViewReady = true
            }
        }
        AppBridge.attach(webView, document)
    }

    /** Stops the web editor, before it is loaded again or the editor closes. */
    fun destroyWebView() {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        AppBridge.detach(webView)
        webView.stopLoading()
        webView.pauseTimers()
        webViewReady = false
        if (!isFinishing && ::document.isInitialized) AppBridge.attach(webView, document)
    }

    /** Registers the listeners of the editor's events (the web page's, or those of [document]). */
    fun setUpEditorEventListeners() {
        val events = eventListener ?: return
        val onBackgroundRemovalFinished = DesignEditorActivitySetUpEditorEventListeners38(this)
        val onPageSaved = EditorLoadedListener(this)
        val processHistory = ProcessHistoryListener(this)
        val selectedElements = SelectedElementsListener(this)
        val showCropControls = ShowCropControls(this)
        val hideCropControls = HideCropControls(this)
        val onError = DesignEditorActivitySetUpEditorEventListeners8(this)
        events.subscribe("editor.loaded", SetUpEditorEventListeners1(this))
        events.subscribe("project.design.added", DesignEditorActivitySetUpEditorEventListeners4(this))
        events.subscribe("editor.export.requested", DesignEditorActivitySetUpEditorEventListeners5(this))
        events.subscribe("editor.download.requested", DesignEditorActivitySetUpEditorEventListeners6(this))
        events.subscribe("editor.share.requested", DesignEditorActivitySetUpEditorEventListeners7(this))
        for (name in listOf("editor.page.error", "project.error"))
            events.subscribe(name) { json, args, callback -> onError(name, json.toString(), json, args, callback) }
        events.subscribe("editor.page.save_failed", DesignEditorActivitySetUpEditorEventListeners10(this).also { saveFailedListener = it })
        events.subscribe("editor.page.saving", DesignEditorActivitySetUpEditorEventListeners11(this))
        events.subscribe("editor.page.saved", DesignEditorActivitySetUpEditorEventListeners12(onPageSaved))
        events.subscribe("editor.page.unchanged", DesignEditorActivitySetUpEditorEventListeners13(onPageSaved))
        events.subscribe("editor.page.changed", DesignEditorActivitySetUpEditorEventListeners14(this))
        events.subscribe("editor.printing.error", DesignEditorActivitySetUpEditorEventListeners15(this))
        events.subscribe("editor.printing.opened") { json, images, action -> printFlowResult?.invoke(json, images, action ?: "") }
        events.subscribe("design.image.removeBackground.success", DesignEditorActivitySetUpEditorEventListeners39(onBackgroundRemovalFinished))
        events.subscribe("design.image.removeBackground.failed", DesignEditorActivitySetUpEditorEventListeners40(onBackgroundRemovalFinished))
        events.subscribe("design.background.removeBackground.success", DesignEditorActivitySetUpEditorEventListeners41(onBackgroundRemovalFinished))
        events.subscribe("design.background.removeBackground.failed", DesignEditorActivitySetUpEditorEventListeners42(onBackgroundRemovalFinished))
        events.subscribe("editor.shapes.categories", DesignEditorActivitySetUpEditorEventListeners43)
        events.subscribe("editor.shapes.list", ProcessShapesListener)
        events.subscribe("editor.get.log_info", DesignEditorActivitySetUpEditorEventListeners44)
        events.subscribe("design.image.checkQuality.start", DesignEditorActivitySetUpEditorEventListeners45(this))
        events.subscribe("editor.printing.imagesQualityChecked", DesignEditorActivitySetUpEditorEventListeners46(this))
        events.subscribe("editor.printing.replaceImage", DesignEditorActivitySetUpEditorEventListeners47(this))
        events.subscribe("project.pages.changed") { json, pages, mode -> PagesChangedListener(this)(json, pages, mode ?: "") }
        events.subscribe("design.elements.selected", SelectElementsNotDoubleTapped(selectedElements))
        events.subscribe("design.elements.doubleTapped", SelectElementsDoubleTapped(selectedElements))
        events.subscribe("editor.history.changed", ProcessHistoryCallback(processHistory))
        events.subscribe("editor.history.undone", ProcessHistoryAndRequestLayers(processHistory))
        events.subscribe("editor.history.redone", ProcessHistoryAndRequestLayers(processHistory))
        events.subscribe("editor.history.loaded", ProcessHistoryAndRequestLayersDirect(processHistory))
        events.subscribe("editor.history.restored", ProcessHistoryAndRequestLayersRetry(processHistory))
        events.subscribe("editor.closing", RefetchProjectListener(this))
        events.subscribe("design.element.changed", ReloadLayerListener(this))
        events.subscribe("design.background.changed", SelectBackgroundLayer36(this))
        events.subscribe("design.image.crop.start", ShowCropControlsTrigger30(showCropControls))
        events.subscribe("design.background.crop.start", ShowCropControlsTrigger31(showCropControls))
        events.subscribe("design.image.crop.end", HideCropControlsById32(hideCropControls))
        events.subscribe("design.image.crop.cancel", HideCropControlsById33(hideCropControls))
        events.subscribe("design.background.crop.end", HideBackgroundCropControls34(hideCropControls))
        events.subscribe("design.background.crop.cancel", HideBackgroundCropControls35(hideCropControls))
        events.subscribe("editor.file.caught", FileCaughtListener(this))
        events.subscribe("editor.export.progress", DownloadProgressListener(this))
        events.subscribe("editor.export.error", DownloadErrorListener(this))
        events.subscribe("editor.resized", WebViewZoomFitListener(this))
    }

    /** An event of the editor, for the listeners registered for it; the design's changes are also stored. */
    override fun onEditorEvent(name: String, json: JSONObject, array: JSONArray) = onEditorEvent(name, json, array, null)

    fun onEditorEvent(name: String, json: JSONObject, array: JSONArray, callbackId: String?) {
        Logger.v("Editor event $name: $json $array")
        if (name == "editor.history.changed" || name == "editor.history.undone" || name == "editor.history.redone" || name == "editor.history.restored") {
            if (editorLoaded) {
                isElementChanged = true
                canSave = true
                project?.pages?.getOrNull(currentPage - 1)?.let { editedDesignIds += it.id }
                scheduleAutosave()
            }
        }
        eventListener?.dispatch(name, json, array, callbackId)
    }

    override fun editorRestrictions(): JSONObject = restrictions

    override fun editorCurrentPage(): Int = currentPage

    override fun onProjectCall(action: String, params: JSONObject) {
        val id = projectId ?: return
        when (action) {
            "add" -> addPage(params)
            "delete" -> params.optLong("design_id").takeIf { it != 0L }?.let { pageId ->
                FirestarterK<JSONObject>(this, "business/projects/$id/pages/$pageId", null, ConfigLoader.apiUrl(), method = MethodType.DELETE) { response ->
                    if (response.success) refetchProject(true) { emitPagesChanged("delete") } else onPageError("delete", response.error)
                }
            }
            "duplicate" -> params.optLong("design_id").takeIf { it != 0L }?.let { pageId ->
                FirestarterK<JSONObject>(this, "business/projects/$id/pages", jsonBody(JSONObject().put("based_on", pageId)), ConfigLoader.apiUrl()) { response ->
                    if (response.success) refetchProject(true) { emitPagesChanged("duplicate") } else onPageError("duplicate", response.error)
                }
            }
            "order" -> {
                val pages = params.optJSONArray("pages") ?: return
                FirestarterK<JSONObject>(this, "business/projects/$id", jsonBody(JSONObject().put("pages", pages)), ConfigLoader.apiUrl(), method = MethodType.PATCH) { response ->
                    if (response.success) refetchProject(true) { emitPagesChanged("order") } else onPageError("order", response.error)
                }
            }
            else -> Logger.w("Unknown project call $action")
        }
    }

    override fun onMoveToPage(params: JSONObject) {
        val pages = project?.pages ?: return
        val index = when {
            params.has("design_id") -> pages.indexOfFirst { it.id == params.optLong("design_id") }
            params.has("page_number") -> params.optInt("page_number") - 1
            else -> -1
        }
        if (index !in pages.indices) return
        if (document.changed) save(true)
        currentPage = index + 1
        openPage(index)
    }

    override fun onSetTemplate(params: JSONObject) {
        val restricted = params.optJSONObject("restricted")
        val templateId = restricted?.optString("id") ?: params.optJSONObject("designed")?.optString("id") ?: params.optString("template").ifEmpty { null } ?: return
        val pageInTemplate = restricted?.optInt("page", 1) ?: params.optInt("page", 1)
        FirestarterK<JSONObject>(this, "brand/companies/${activeCompanyIdString()}/templates/$templateId", null, ConfigLoader.apiUrl()) { response ->
            val pages = response.result?.optJSONArray("pages")
            val content = pages?.optJSONObject((pageInTemplate - 1).coerceIn(0, maxOf(0, pages.length() - 1)))?.optJSONObject("content")
            if (content != null) {
                AppBridge.callModuleAction(findViewById(R.id.webView), "history", "restore", JSONObject.quote(content.toString()))
                save(true)
            } else onPageError("template", response.error)
        }
    }

    override fun onSaveRequested() = save(false)

    override fun onPrintingCall(action: String, params: JSONObject) {
        when (action) {
            "open" -> {
                val images = document.layers().let { layers -> JSONArray().apply { for (i in 0 until layers.length()) layers.optJSONObject(i)?.takeIf { it.has("url") }?.let { put(it) } } }
                onEditorEvent("editor.printing.opened", JSONObject().put("bleed", bleedMargins ?: JSONObject()).put("page", currentPage), images)
            }
            "check_images" -> {
                onEditorEvent("design.image.checkQuality.start", JSONObject(), JSONArray())
                val layers = document.layers()
                val images = (0 until layers.length()).mapNotNull { i -> layers.optJSONObject(i)?.takeIf { it.has("url") } }
                doAsync {
                    // A vector prints sharp at any size; a picture when its pixels give at least 150 dpi over its size on the page (page pixels are at 96 dpi)
                    val checked = JSONArray()
                    for (image in images) {
                        val size = image.optJSONObject("size") ?: JSONObject()
                        val dpi = runCatching { com.dorderio.core.util.loadAsap(image.optString("url")).get() }.getOrNull()
                            ?.let { minOf(it.width / size.optDouble("width"), it.height / size.optDouble("height")) * com.dorderio.app.utilities.DESIGN_DPI }
                        checked.put(JSONObject().put("id", image.optString("id")).put("isAcceptable", image.optBoolean("isVector") || dpi != null && dpi >= 150))
                    }
                    uiThread { it.onEditorEvent("editor.printing.imagesQualityChecked", JSONObject(), checked) }
                }
            }
        }
    }

    private fun emitPagesChanged(mode: String) {
        val pages = JSONArray().apply { project?.pages?.forEach { put(JSONObject().put("id", it.id)) } }
        onEditorEvent("project.pages.changed", JSONObject().put("book_id", projectId), pages, mode)
        updatePageNumbers()
    }

    private fun onPageError(action: String, error: String?) {
        onEditorEvent("editor.page.error", JSONObject().put("action", action).put("error", error ?: "failed"), JSONArray())
    }

    // endregion

    // region Loading

    private fun startLoading() {
        editorLoaded = false
        val loadedUser = Ref.BooleanRef()
        val loadedUserFonts = Ref.BooleanRef()
        val loadedCompanyFonts = Ref.BooleanRef()
        val load = DesignEditorActivityLoadEditor1(this, loadedUser, loadedUserFonts, loadedCompanyFonts, passedInUrl)
        val onUserLoaded = DesignEditorActivityLoadEditor2(loadedUser, load)
        FirestarterK<JSONObject>(this, "business/users/me", null, ConfigLoader.apiUrl()) { onUserLoaded(it.success) }
        fetchFonts("brand/companies/${activeCompanyIdString()}/library/fonts", DesignEditorActivityLoadEditor4(loadedUserFonts, load), DesignEditorActivityLoadEditor3.INSTANCE)
        fetchFonts("brand/companies/${activeCompanyIdString()}/assets/fonts", DesignEditorActivityLoadEditor6(loadedCompanyFonts, load), DesignEditorActivityLoadEditor5.INSTANCE)
    }

    /** The fonts the editor needs from [endpoint]; [onDone] gets whether they came, [onError] what went wrong. */
    private fun fetchFonts(endpoint: String, onDone: (Boolean) -> Unit, onError: (String) -> Unit) {
        FirestarterK<Any>(this, endpoint, null, ConfigLoader.apiUrl()) { response ->
            if (!response.success) onError(response.error ?: "${response.statusCode}")
            onDone(response.success)
        }
    }

    /** Shows the progress of loading the editor (percent). */
    fun updateProgress(progress: Int) {
        findViewById<android.widget.ProgressBar>(R.id.progressBar)?.let {
            it.isIndeterminate = progress <= 0
            it.progress = min(progress, 100)
        }
    }

    /** Opens the editor: the page [url] (an editor URL, such as one creating a design) or the design's own. */
    fun loadEditor(url: String?) {
        if (!com.dorderio.app.utilities.isLoggedIn && !hasRetriedSilentSignIn) {
            silentSignInWithStoredCredentials("EDITOR load", UrlLoadedListener(this, url ?: ""))
            return
        }
        loadDesignUrl(url?.takeIf { it.isNotEmpty() })
    }

    /** Loads the editor page for [url] (or for the design) and the design into it. */
    fun loadDesignUrl(url: String?) {
        val webView = findViewById<WebView>(R.id.webView)
        val id = projectId
        val pageUrl = url ?: id?.let { "${Server.current.webUrl()}editor/?id=$it" }
        if (webView != null && pageUrl != null) webView.loadUrl(pageUrl)
        when {
            id != null -> openDesign(id)
            url != null -> createDesign(url)
            else -> {
                toastRequestProcessingError()
                destroyEditor()
            }
        }
    }

    /** Creates the design an `editor/create?width=…&height=…&unit=…` URL asks for, then opens it. */
    private fun createDesign(url: String) {
        val query = android.net.Uri.parse(url)
        val size = JSONObject()
            .put("width", query.getQueryParameter("width")?.toDoubleOrNull() ?: 1080.0)
            .put("height", query.getQueryParameter("height")?.toDoubleOrNull() ?: 1080.0)
            .put("unit", query.getQueryParameter("unit") ?: "px")
        val body = JSONObject().put("size", size).put("unit", size.optString("unit"))
        if (cacheData != 0L) body.put("folder", cacheData)
        FirestarterK<JSONObject>(this, "brand/companies/${activeCompanyIdString()}/designs", jsonBody(body), ConfigLoader.apiUrl()) { response ->
            val created = response.result?.toString()?.deserialize<Project>()
            if (response.statusCode == 201 && created != null) {
                project = created
                projectId = created.encodedId
                intent.removeExtra("argUrlString")
                openDesign(created.encodedId)
            } else {
                if (response.statusCode == 402) showSnackbar(R.string.terrible_failure) else toastRequestProcessingError()
                destroyEditor()
            }
        }
    }

    /** Fetches the design [id] and shows its current page. */
    private fun openDesign(id: String) {
        FirestarterK<JSONObject>(this, "business/projects/$id", null, ConfigLoader.apiUrl()) { response ->
            val json = response.result
            val loaded = json?.toString()?.deserialize<Project>()
            if (json == null || loaded == null) {
                if (response.statusCode == 401 || response.statusCode == 403) silentSignInWithStoredCredentials("EDITOR page: load", UrlLoadedListener(this, passedInUrl ?: ""))
                else {
                    toastRequestProcessingError()
                    destroyEditor()
                }
                return@FirestarterK
            }
            designJson = json
            project = loaded
            isProjectLoaded = true
            currentPage = currentPage.coerceIn(1, maxOf(1, loaded.pages.size))
            openPage(currentPage - 1)
            onEditorEvent("editor.loaded", JSONObject().put("book_id", loaded.encodedId), JSONArray())
        }
    }

    /** The server's answer for the design, with the pages' contents. */
    private var designJson: JSONObject? = null

    private fun openPage(index: Int) {
        val page = project?.pages?.getOrNull(index) ?: return
        val content = designJson?.optJSONArray("pages")?.let { pages ->
            (0 until pages.length()).mapNotNull { pages.optJSONObject(it) }.firstOrNull { it.optLong("id") == page.id }?.optJSONObject("content")
        }
        document.load(page.id, pixels(page.width, page.unit), pixels(page.height, page.unit), page.unit, content)
        onEditorEvent("editor.history.loaded", document.historyJson(), JSONArray())
        onEditorEvent("editor.page.changed", JSONObject().put("design_id", page.id).put("page_number", index + 1), JSONArray())
    }

    /** Loads the restrictions of the design's template (none for a design of no template), then applies them. */
    fun loadRestrictions() {
        val templateId = project?.templateId?.takeIf { it != -1L } ?: restrictedTemplate?.id
        if (templateId == null) {
            RestrictionsHandler(this)(JSONObject())
            return
        }
        FirestarterK<JSONObject>(this, "brand/companies/${activeCompanyIdString()}/templates/$templateId/templatepermissions/me", null, ConfigLoader.apiUrl()) { response ->
            val json = response.result ?: JSONObject()
            json.optJSONArray("elements")?.let { DesignEditorActivityLoadElementRestrictions1(this)(it) }
            RestrictionsHandler(this)(json)
        }
    }

    /**
     * Shows [json] (a page's content, as the server keeps it) in the editor; with none, applies the
     * restrictions to the page shown.
     */
    fun loadDesign(json: String?) {
        if (json != null) {
            AppBridge.callModuleAction(findViewById(R.id.webView), "history", "restore", JSONObject.quote(json))
            return
        }
        elements.forEach { it.updateApplicableActions(this) }
        Event("cmdRestrictionsLoaded", restrictions.toString()).post(0L)
        Event("cmdRequestLayers").post(0L)
    }

    /** Shows the page's preview (from `argPreviewUrl`, else the page image) on the loading screen. */
    fun loadPreview() {
        val screen = findViewById<ViewGroup>(R.id.rlLoadingScreen) ?: return
        val ivPreview = screen.findViewById(R.id.ivPreview) ?: ImageView(this).apply {
            id = R.id.ivPreview
            scaleType = ImageView.ScaleType.FIT_CENTER
            screen.addView(this, 0, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return
        val previewUrl = pendingPageId ?: page.previewUrl
        val blankSize = intent.getStringExtra("argPreviewBlankSize")?.deserialize<Size>()
        // The cached preview shows at once; DesignEditorActivityLoadPreviewLet1 then loads the page image
        val onLoaded = DesignEditorActivityLoadPreviewLet1(ivPreview, this, previewUrl, blankSize, page)
        com.squareup.picasso.Picasso.get().load(previewUrl).networkPolicy(com.squareup.picasso.NetworkPolicy.OFFLINE).fit().centerInside()
            .into(ivPreview, object : com.squareup.picasso.Callback {
                override fun onSuccess() = onLoaded(this@DesignEditorActivity, true)
                override fun onError(e: Exception) = onLoaded(this@DesignEditorActivity, false)
            })
    }

    /** Fetches the design again (the pages may have changed); [callback] runs once it is there. */
    fun refetchProject(force: Boolean, callback: () -> Unit) {
        val id = projectId ?: return callback()
        FirestarterK<JSONObject>(this, "business/projects/$id", null, ConfigLoader.apiUrl()) { response ->
            val json = response.result
            val fetched = json?.toString()?.deserialize<Project>()
            if (fetched != null) {
                designJson = json
                project = fetched
                isProjectLoaded = true
                if (force) updateProjectInCachesWithDefaults(fetched)
                Event("cmdUpdateProjectInPageOrder", project = fetched).post(0L)
                updatePageNumbers()
            }
            callback()
        }
    }

    /** [refetchProject], storing the design in the caches when [force] is set. */
    fun refetchProject2(force: Boolean = false, callback: () -> Unit) = refetchProject(force, callback)

    /** Signs in again with the stored credentials; [callback] gets whether it worked. */
    fun silentSignInWithStoredCredentials(cause: String, callback: (Boolean) -> Unit) {
        doAsync {
            val signedIn = runCatching { signInSilently(this@DesignEditorActivity, cause) }.getOrDefault(false)
            uiThread { callback(signedIn) }
        }
    }

    // endregion

    // region Pages

    /** The page shown, from the editor: its id ([DesignEditorActivityFetchCurrentPageLambda]). */
    fun fetchCurrentPage(fromRefreshPageInfo: Boolean = false, fromMoveToPage: Boolean = false, force: Boolean = false) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        if (!force && !editorLoaded && !fromRefreshPageInfo && !webViewReady && !isProjectLoaded) return
        AppBridge.evaluate(webView, AppBridge.script("editor", "call", "get_current_design_id"),
            FetchCurrentPageError(this, fromRefreshPageInfo, fromMoveToPage), DesignEditorActivityFetchCurrentPageLambda(this, fromRefreshPageInfo, fromMoveToPage))
    }

    /** The page shown, from the editor: its number ([GetCurrentPageLambda]). */
    fun getCurrentPage(fromRefreshPageInfo: Boolean, fromMoveToPage: Boolean) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        AppBridge.evaluate(webView, AppBridge.script("editor", "call", "get_current_page"),
            GetCurrentPageErrorLambda(this), GetCurrentPageLambda(this, fromRefreshPageInfo, fromMoveToPage))
    }

    /** Adds a page (`{page_number?, size{width,height,unit}, template?}`) after the one shown, and shows it. */
    private fun addPage(params: JSONObject) {
        val id = projectId ?: return
        val body = JSONObject()
        params.optJSONObject("size")?.let { body.put("size", it) }
        params.optString("template").takeIf { it.isNotEmpty() }?.let { body.put("template", it) }
        if (!body.has("size") && !body.has("template")) project?.pages?.getOrNull(currentPage - 1)?.let { body.put("based_on", it.id) }
        val pageNumber = params.optInt("page_number", currentPage + 1)
        FirestarterK<JSONObject>(this, "business/projects/$id/pages", jsonBody(body), ConfigLoader.apiUrl()) { response ->
            val newPageId = response.result?.optLong("id")?.takeIf { it != 0L }
            if (newPageId == null) {
                onPageError("add", response.error)
                return@FirestarterK
            }
            refetchProject(true) {
                val pages = project?.pages ?: return@refetchProject
                var index = pages.indexOfFirst { it.id == newPageId }
                val wanted = (pageNumber - 1).coerceIn(0, pages.lastIndex)
                if (index >= 0 && index != wanted) {
                    val order = pages.map { it.id }.toMutableList()
                    order.remove(newPageId)
                    order.add(wanted, newPageId)
                    onProjectCall("order", JSONObject().put("pages", JSONArray().apply { order.forEach { put(JSONObject().put("id", it)) } }))
                    index = wanted
                }
                onEditorEvent("project.design.added", JSONObject().put("design_id", newPageId), JSONArray())
                onMoveToPage(JSONObject().put("design_id", newPageId))
                emitPagesChanged("add")
            }
        }
    }

    /** Updates what shows the page count and number. */
    fun updatePageNumbers() {
        val count = project?.pages?.size ?: 0
        findViewById<com.dorderio.core.view.TextView>(R.id.tvPagesP)?.text = if (count > 1) "$currentPage/$count" else getString(R.string.pages)
        findViewById<com.dorderio.core.view.TextView>(R.id.tvPagesL)?.text = if (count > 1) "$currentPage/$count" else getString(R.string.pages)
    }

    /** Updates the description of the page shown (its size) in the action bar. */
    fun updatePageDescription() {
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return
        findViewById<com.dorderio.core.view.TextView>(R.id.tvEditorActionDetailedStep)?.text = page.dimensions
        updatePageNumbers()
    }

    /** Shows whether the page shown can be printed. */
    fun updatePrintButtons() {
        val printable = isOrderPrintAvailable
        findViewById<View>(R.id.bPrintP)?.visibility = if (printable) View.VISIBLE else View.GONE
        findViewById<View>(R.id.bPrintL)?.visibility = if (printable) View.VISIBLE else View.GONE
    }

    override fun onAddPage() = onProjectCall("add", JSONObject().put("page_number", currentPage + 1))

    override fun refreshPages() = refetchProject(true) { emitPagesChanged("refresh") }

    override fun onDesignChanged() {
        isElementChanged = true
        scheduleAutosave()
    }

    // endregion

    // region Saving and history

    private fun scheduleAutosave() {
        if (autosavePending) return
        autosavePending = true
        runDelayed(1500L) {
            autosavePending = false
            if (!isFinishing && document.changed && !isEditorAwaitingSave) save(true)
        }
    }

    /**
     * Stores the page shown on the server. An [autoSave] of an unchanged page only reports it saved;
     * the save state is reported through the editor's events.
     */
    fun save(autoSave: Boolean = false) {
        val id = projectId ?: return
        val pageId = document.pageId.takeIf { it != 0L } ?: return
        if (!document.changed && autoSave) {
            onEditorEvent("editor.page.unchanged", JSONObject().put("design_id", pageId), JSONArray())
            return
        }
        onEditorEvent("editor.page.saving", JSONObject().put("design_id", pageId), JSONArray())
        val content = document.content.toString()
        isSaving = true
        FirestarterK<JSONObject>(this, "business/projects/$id/pages/$pageId", jsonBody(JSONObject().put("content", JSONObject(content))), ConfigLoader.apiUrl(), method = MethodType.PUT) { response ->
            isSaving = false
            if (response.success) {
                if (document.content.toString() == content) document.changed = false
                designJson?.optJSONArray("pages")?.let { pages ->
                    (0 until pages.length()).mapNotNull { pages.optJSONObject(it) }.firstOrNull { it.optLong("id") == pageId }?.put("content", JSONObject(content.toString()))
                }
                editedDesignIds += pageId
                onEditorEvent("editor.page.saved", JSONObject().put("design_id", pageId), JSONArray())
            } else {
                val error = response.error ?: "${response.statusCode}"
                onEditorEvent("editor.page.save_failed", JSONObject().put("error", if (response.statusCode == 401 || response.statusCode == 403) "Username could not be found" else error), JSONArray())
            }
        }
    }

    /** Stores the page and then does [action]. */
    fun saveWithAction(action: ActionOnSave) {
        actionOnSave = action
        if (action == ActionOnSave.EXIT && !document.changed) {
            onEditorEvent("editor.closing", JSONObject(), JSONArray())
            return
        }
        showProgressDialog(R.string.loading)
        save(false)
    }

    /** The same as [saveWithAction]. */
    fun performSave(action: ActionOnSave) = saveWithAction(action)

    /** Does [action] after the page was stored; with [cleanProject] the design is known to be up to date. */
    fun performActionOnSave(action: ActionOnSave, cleanProject: Boolean = false) {
        actionOnSave = null
        if (!cleanProject) {
            doWithCleanProject(action)
            return
        }
        when (action) {
            ActionOnSave.PRINT -> if (printPages != null) DoWithCleanProjectOpenOrderPrint(this)() else startPrintFlow()
            ActionOnSave.PAGE_ORDER -> DoWithCleanProjectPageOrder(this)
            ActionOnSave.EXIT -> onEditorEvent("editor.closing", JSONObject(), JSONArray())
            ActionOnSave.SHARE, ActionOnSave.DOWNLOAD, ActionOnSave.SCHEDULE -> {
                val format = if (action == ActionOnSave.DOWNLOAD) Format.PDF else Format.JPG
                queueDownload(format, listOf(currentPage - 1), format.defaultQuality, null)
            }
        }
    }

    /** Refreshes whether the design is printable and then does [action] ([DoWithCleanProjectApiResult]). */
    fun doWithCleanProject(action: ActionOnSave) {
        val id = projectId ?: return
        showProgressDialog(R.string.loading)
        FirestarterK<JSONObject>(this, "business/projects/$id", null, ConfigLoader.apiUrl()) { response ->
            response.result?.let { json -> designJson = json }
            DoWithCleanProjectApiResult(this, action)(api.AnyApiResponse(response.data, response.statusCode))
        }
    }

    /** Shows a progress dialog with [message]. */
    fun showProgressDialog(message: Int) {
        dismissDialog()
        currentDialog = progressDialogOf(message)
    }

    /** Reports the save state to [EditorSaveService] (it shows it while the editor is in the background). */
    fun notifyEditorSaveService(title: String? = null, message: String? = null, informDesignStoredLocally: Boolean = false, saved: Boolean = false) {
        val intent = Intent(this, EditorSaveService::class.java)
            .putExtra("item", projectId)
            .putExtra("ERROR_TITLE", title)
            .putExtra("ERROR_MESSAGE", message)
            .putExtra("STORED_LOCALLY", informDesignStoredLocally)
            .putExtra("SAVED", saved)
        project?.let { intent.putExtra("argProject", it.toJsonString()) }
        if (EditorSaveService.isRunning()) Event("cmdNotifyEditorSaveService", intent).post(0L)
        else startNotificationService(intent)
    }

    /** "Save" of the save failure dialog. */
    fun onSaveClick() {
        hasRetriedSilentSignIn = false
        save(false)
    }

    /** "Exit" of the save failure dialog: asks once more, then leaves without the unsaved changes. */
    fun onExitClick() {
        val exit = SetUpEditorEventListeners10Exit(SetUpEditorEventListeners10(this), null)
        alert(R.string.you_have_lost_your_internet_connection, R.string.are_you_sure_q) {
            positiveButton(R.string.exit, SetUpEditorEventListeners10ExitAfterStoredAction(exit))
            negativeButton(R.string.save, SetUpEditorEventListeners10ExitWithoutSaveAction(exit))
        }.showWithContentDescriptions()
    }

    /** "Help" of the save failure dialog: the feedback form, with what went wrong. */
    fun onHelpClick(error: String?, networkStatus: String) {
        showFeedback("saving_issue", JSONObject().put("network_status", networkStatus), error)
    }

    /** Sends feedback about the editor: [reason], [joData] and [error], with the page's content attached. */
    fun showFeedback(reason: String?, joData: JSONObject?, error: String?) {
        ShowFeedbackJsonLambda(this, reason, joData, error)(document.content.toString())
    }

    /** Stores the current version of the page locally, so that it can be restored after a failed save. */
    fun storeCurrentVersion() {
        val page = project?.pages?.getOrNull(currentPage - 1) ?: return
        runCatching {
            // Kept escaped, as the body of a script string: RestoreHistoryVersionRestoreAction quotes it
            page.versionFile.writeText(JSONObject.quote(document.content.toString()).removeSurrounding("\""))
            prefs.edit().putInt("prefsKeyLatestVersionStoredForId_${page.id}", historyVersion).apply()
        }.onFailure { Logger.log(5, it) }
    }

    /** Checks the page's history version against the one stored locally; with [post], after the editor settled. */
    fun checkHistoryVersion(post: Boolean) {
        if (post) scheduleHistoryCompare()
        else CompareStoredHistoryVersionWithCurrent(this)()
    }

    /** Compares the stored history version with the editor's a moment later. */
    fun scheduleHistoryCompare() {
        runDelayed(1000L) { if (!isFinishing) CompareStoredHistoryVersionWithCurrent(this)() }
    }

    /** Forgets the version of [page] stored locally; with [delete] its file too. */
    fun restoreHistoryPage(page: ProjectPage, delete: Boolean) {
        prefs.edit().remove("prefsKeyLatestVersionStoredForId_${page.id}").apply()
        if (delete) page.versionFile.delete()
        selectedElementIds += page.id
    }

    /**
     * Shows [page] again as the server keeps it (dropping the editor's unsaved changes); with
     * [refetch] the design is fetched again first.
     */
    fun loadPage(page: ProjectPage, refetch: Boolean) {
        val show = {
            val index = project?.pages?.indexOfFirst { it.id == page.id } ?: -1
            if (index >= 0) {
                currentPage = index + 1
                openPage(index)
            }
        }
        if (refetch) refetchProject(false, show) else show()
    }

    /** Gets the editor ready to ask whether to restore a stored version. */
    fun prepareRestorePrompt() {
        hideProgress(true)
        dismissDialog()
        clearEditorState()
    }

    /** Records that the page changed, for the design's history on the server. */
    fun addToHistory() {
        project?.pages?.getOrNull(currentPage - 1)?.let { editedDesignIds += it.id }
    }

    override fun undo() {
        findViewById<WebView>(R.id.webView)?.let { AppBridge.executeCommand(it, "undo") }
    }

    override fun redo() {
        findViewById<WebView>(R.id.webView)?.let { AppBridge.executeCommand(it, "redo") }
    }

    /** Shows whether undo and redo can be used. */
    fun updateToolbarButtons() {
        val busy = activeFunctions.isNotEmpty()
        for (id in listOf(R.id.bUndoP, R.id.bUndoL)) findViewById<View>(id)?.let { it.isEnabled = canUndo && !busy; it.alpha = if (canUndo && !busy) 1f else .4f }
        for (id in listOf(R.id.bRedoP, R.id.bRedoL)) findViewById<View>(id)?.let { it.isEnabled = canRedo && !busy; it.alpha = if (canRedo && !busy) 1f else .4f }
        Event("cmdUpdateUndoRedo", flag = canUndo).post(0L)
    }

    /** Shows whether an upload or placement is running. */
    fun updateEditorMode() {
        if (activeFunctions.isEmpty()) hideProgress(true) else showProgress(false)
    }

    /** Leaves the editor once the page is closed (the design is stored by then). */
    fun unloadPage() {
        Project.rememberLastEdited(this, project, projectId)
        notifyEditorSaveService(saved = true)
        destroyEditor()
    }

    /** Closes the editor. */
    fun destroyEditor() {
        destroyWebView()
        finish()
    }

    // endregion

    // region Elements

    /** Turns the editor's descriptions of elements into elements, with the actions the restrictions allow. */
    fun getElementsFromJson(array: JSONArray, track: Boolean): List<EditorElement> =
        (0 until array.length()).mapNotNull { array.optJSONObject(it) }.map(ElementsFromJsonLambda(this, track))

    /** Adds the layers of the element [id] (just added or changed) to the layers panel. */
    fun addLayers(id: String) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        fetchDesignLayers(id) { layers -> AddLayersCallback(this, id)(layers) }
        isElementChanged = true
        AppBridge.callFunction(webView, "select", id)
    }

    /** The layers of the element [id] (with its inner layers), prepared off the main thread. */
    fun fetchDesignLayers(id: String, callback: (List<EditorElement>) -> Unit) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        AppBridge.getDesign(webView, id, { callback(emptyList()) }) { json ->
            doAsync(task = PrepareLayersFromJson(this, { layers -> callback((layers as List<*>).filterIsInstance<EditorElement>()) }, json))
        }
    }

    /** Reloads the layer of the element [id] in the layers panel. */
    fun reloadLayer(id: String) {
        Event("cmdReloadLayer", id).post(0L)
        fetchDesignLayers(id) { layers ->
            layers.firstOrNull { it.id == id }?.let { layer ->
                elements.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { elements[it] = layer }
                layerElements.indexOfFirst { it.id == id }.takeIf { it >= 0 }?.let { layerElements[it] = layer }
            }
            Event("cmdAddLayers", id, data = layers).post(0L)
        }
    }

    /** All layers of the page, prepared for the layers panel. */
    fun requestLayers() {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        AppBridge.evaluate(webView, AppBridge.script("design", "get", null, "all"), { reportError(it) }) { json ->
            val layers = getElementsFromJson(JSONArray(json), false)
            doAsync(task = PrepareLayersAsync(this, layers, false) { prepared ->
                currentLayers = (prepared as List<*>).filterIsInstance<EditorElement>()
                Event("cmdShowLayers", data = currentLayers, extra = elements.toMutableList()).post(0L)
                onLayersUpdated()
            })
        }
    }

    /** Sends the element [element] (its text and text settings) to the editor. */
    fun updateElementInWebView(element: EditorElement) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        val params = JSONObject()
        element.text?.let { params.put("text", it) }
        element.textSettings?.let { settings ->
            params.put("font", JSONObject()
                .put("family", settings.font?.familyName)
                .put("size", settings.textSize)
                .put("bold", settings.bold)
                .put("italic", settings.italic)
                .put("underline", settings.underlined)
                .put("uppercase", settings.uppercase))
        }
        element.textColor?.let { params.put("textColor", it) }
        element.fillColor?.let { params.put("fill", it) }
        element.strokeColor?.let { params.put("stroke", it) }
        params.put("opacity", element.opacity.toDouble()).put("rotation", element.rotation.toDouble())
            .put("flipX", element.flippedHorizontally).put("flipY", element.flippedVertically).put("locked", element.locked)
        webView.callJsElement(element.id, params)
    }

    private fun WebView.callJsElement(id: String, params: JSONObject) = AppBridge.setProperty(this, id, params.toString())

    /** Records the image of [photo] as the source of its element ([type] `image` or `background`). */
    fun updateElementImage(photo: Media, type: String) {
        val id = photo.willReplaceSvgId ?: return
        elements.firstOrNull { it.id == id }?.let { it.url = photo.url; it.thumbUrl = photo.thumbUrl }
        if (photo.paid && !photo.includedInSubscription) elementsById[id] = photo
        Logger.d("Updating $type of $id")
    }

    /** Deletes [element]; with [sendToEditor] the editor deletes it too, else it is gone there already. */
    fun deleteElement(element: EditorElement, actionToUpdate: ElementAction? = null, position: Int = 0, allowUndo: Boolean = true, sendToEditor: Boolean = true) {
        if (sendToEditor) findViewById<WebView>(R.id.webView)?.sendCommand(element.id, "delete")
        elements.remove(element)
        layerElements.remove(element)
        elementsById.remove(element.id)
        Event("cmdDeletedElement", element.id).post(0L)
        if (actionToUpdate != null) notifyItemChanged(position)
        if (!allowUndo) Logger.d("Deleted ${element.id} without undo")
    }

    /** Deletes the element [id] (an upload that was cancelled). */
    fun deleteElement(id: String) {
        findViewById<WebView>(R.id.webView)?.sendCommand(id, "delete")
        elements.removeAll { it.id == id }
        layerElements.removeAll { it.id == id }
        elementsById.remove(id)
    }

    /** Selects the element [id]; the background with [isBackground]. */
    fun selectElement(id: String, isBackground: Boolean) {
        findViewById<WebView>(R.id.webView)?.sendCommand("select", if (isBackground) "background" else id)
    }

    override fun deselectAll() {
        findViewById<WebView>(R.id.webView)?.let { AppBridge.triggerEvent(it, "deselect_all") }
    }

    /** Aligns the selection to the page or to itself. */
    fun alignElements(alignment: Alignment, relativeTo: AlignRelativeTo?, index: Int) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        AppBridge.callModuleAction(webView, "editor", "align",
            JSONObject().put("alignment", alignment.key).put("relative_to", (relativeTo ?: AlignRelativeTo.PAGE).key).put("index", index).toString())
        Event("cmdEditorElementUpdated", selectedElement?.id).post(0L)
    }

    /** Shows the alignment tools for the selection. */
    fun showAlignmentTools() {
        val group = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(this@DesignEditorActivity, R.color.editor_background))
        }
        val selected = Ref.ObjectRef<Alignment?>()
        val relative = Ref.ObjectRef<AlignRelativeTo?>().apply { element = if (elements.size > 1) AlignRelativeTo.SELECTION else AlignRelativeTo.PAGE }
        val index = Ref.IntRef()
        Alignment.values().forEach { alignment ->
            val cell = FrameLayout(this).apply { id = alignment.viewId }
            cell.addView(ImageView(this).apply {
                setImageResource(resources.getIdentifier("editor_justify_${alignment.key}", "drawable", packageName).takeIf { it != 0 } ?: R.drawable.ic_keyboard_arrow_start_24dp)
                contentDescription = alignment.key
            })
            cell.setOnClickListener(AlignmentClickListener(alignment, this, group, selected, relative, index))
            group.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }
        secondaryToolsView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        group.tag = ElementActionType.Alignment
        secondaryToolsView = group
        findViewById<RelativeLayout>(R.id.rlEditorView)?.addView(group, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        updateSecondaryToolsLayout()
    }

    /**
     * Applies [subAction] (or [action]) of the actions bar to the [selectedElements] in the editor.
     * Returns whether the action was taken here; [skipModifications] runs after a change that needs
     * the action bar redrawn.
     */
    override fun tryApplyElementAction(action: ElementAction, elementIndex: Int, subAction: ElementAction, subActionIndex: Int, flag: Boolean, selectedElements: List<EditorElement>, skipModifications: () -> Unit): Boolean {
        val webView = findViewById<WebView>(R.id.webView) ?: return false
        val element = subAction.element
        val targets = selectedElements.ifEmpty { listOf(element) }
        fun setAll(params: JSONObject) = targets.forEach { AppBridge.setProperty(webView, it.id, params.toString()) }
        when (subAction.type) {
            ElementActionType.Delete -> DesignEditorActivityHandleElementAction1(this, targets)(false)
            ElementActionType.Duplicate -> AppBridge.executeCommand(webView, "duplicate")
            ElementActionType.Group -> AppBridge.executeCommand(webView, "group")
            ElementActionType.Ungroup -> DesignEditorActivityHandleElementAction58(this, subAction, targets, hashCode()).show()
            ElementActionType.Lock, ElementActionType.Unlock -> {
                setAll(JSONObject().put("locked", subAction.type == ElementActionType.Lock))
                targets.forEach { it.locked = subAction.type == ElementActionType.Lock; it.updateApplicableActions(this) }
                appendAll(getApplicableElements(true))
            }
            ElementActionType.EditText -> EditorActivityShowTextEditorRunLambda1(element, this, false)()
            ElementActionType.TextFont, ElementActionType.FontSize -> showFontPicker(element, false)
            ElementActionType.FillColor, ElementActionType.StrokeColor, ElementActionType.TextColor, ElementActionType.HighlightColor, ElementActionType.VectorFillColor -> {
                val current = when (subAction.type) {
                    ElementActionType.StrokeColor -> element.strokeColor
                    ElementActionType.TextColor -> element.textColor
                    ElementActionType.VectorFillColor -> element.vectorShapes?.firstOrNull { it.id == subAction.option }?.fillColor ?: element.fillColor
                    else -> element.fillColor
                }
                showColorPicker(current, element.type, element.colorOptions(), flag) { color ->
                    val hex = String.format("#%06X", 0xFFFFFF and color)
                    val key = when (subAction.type) {
                        ElementActionType.StrokeColor -> "stroke"
                        ElementActionType.TextColor -> "textColor"
                        else -> "fill"
                    }
                    if (element.type == ElementType.background) SetBackgroundAction(this)(color)
                    else setAll(JSONObject().put(key, hex))
                    targets.forEach {
                        when (key) {
                            "stroke" -> it.strokeColor = hex
                            "textColor" -> it.textColor = hex
                            else -> it.fillColor = hex
                        }
                    }
                    skipModifications()
                }
            }
            ElementActionType.Bold, ElementActionType.Italic, ElementActionType.Underline, ElementActionType.UpperCase, ElementActionType.LowerCase -> {
                val settings = element.textSettings
                val params = JSONObject()
                when (subAction.type) {
                    ElementActionType.Bold -> params.put("bold", !(settings?.bold ?: false)).also { settings?.bold = !(settings?.bold ?: false) }
                    ElementActionType.Italic -> params.put("italic", !(settings?.italic ?: false)).also { settings?.italic = !(settings?.italic ?: false) }
                    ElementActionType.Underline -> params.put("underline", !(settings?.underlined ?: false)).also { settings?.underlined = !(settings?.underlined ?: false) }
                    else -> params.put("uppercase", subAction.type == ElementActionType.UpperCase).also { settings?.uppercase = subAction.type == ElementActionType.UpperCase }
                }
                setAll(params)
                skipModifications()
            }
            ElementActionType.JustifyLeft, ElementActionType.JustifyCenter, ElementActionType.JustifyRight, ElementActionType.JustifyFull -> {
                setAll(JSONObject().put("align", when (subAction.type) {
                    ElementActionType.JustifyLeft -> "left"
                    ElementActionType.JustifyCenter -> "center"
                    ElementActionType.JustifyRight -> "right"
                    else -> "justify"
                }))
                skipModifications()
            }
            ElementActionType.FlipHorizontal -> {
                targets.forEach { it.flippedHorizontally = !it.flippedHorizontally; AppBridge.setProperty(webView, it.id, JSONObject().put("flipX", it.flippedHorizontally).toString()) }
                skipModifications()
            }
            ElementActionType.FlipVertical -> {
                targets.forEach { it.flippedVertically = !it.flippedVertically; AppBridge.setProperty(webView, it.id, JSONObject().put("flipY", it.flippedVertically).toString()) }
                skipModifications()
            }
            ElementActionType.RotateLeft, ElementActionType.RotateRight, ElementActionType.RotateClear -> {
                targets.forEach {
                    it.rotation = when (subAction.type) {
                        ElementActionType.RotateLeft -> (it.rotation - 90f) % 360f
                        ElementActionType.RotateRight -> (it.rotation + 90f) % 360f
                        else -> 0f
                    }
                    AppBridge.setProperty(webView, it.id, JSONObject().put("rotation", it.rotation.toDouble()).toString())
                }
                skipModifications()
            }
            ElementActionType.BringToFront, ElementActionType.SendToTop ->
                targets.forEach { AppBridge.callModuleAction(webView, "editor", "order", if (subAction.type == ElementActionType.SendToTop) "front" else "forward", it.id) }
            ElementActionType.SendToBack, ElementActionType.SendToBottom ->
                targets.forEach { AppBridge.callModuleAction(webView, "editor", "order", if (subAction.type == ElementActionType.SendToBottom) "back" else "backward", it.id) }
            ElementActionType.Alignment -> showAlignmentTools()
            ElementActionType.Opacity -> {
                targets.forEach {
                    it.opacity = if (it.opacity > .75f) .5f else if (it.opacity > .375f) .25f else 1f
                    AppBridge.setProperty(webView, it.id, JSONObject().put("opacity", it.opacity.toDouble()).toString())
                }
                Event("cmdOpacityChanged", number = (element.opacity * 100).toInt()).post(0L)
                skipModifications()
            }
            ElementActionType.ReplaceImage -> showPhotoPicker(element.id, element.type == ElementType.background, false)
            ElementActionType.ReplaceElement -> showElementPicker(element, false)
            ElementActionType.UseAsBackground -> {
                element.url?.let { url -> AppBridge.setProperty(webView, "background", JSONObject().put("source", JSONObject().put("url", url)).toString()) }
                DesignEditorActivityHandleElementAction1(this, listOf(element))(false)
            }
            ElementActionType.Crop -> onEditorEvent("design.image.crop.start", JSONObject().put("id", element.id), JSONArray())
            ElementActionType.PageAdd -> onAddPage()
            ElementActionType.PageDelete -> onProjectCall("delete", JSONObject().put("design_id", project?.pages?.getOrNull(currentPage - 1)?.id ?: return false))
            ElementActionType.PageDuplicate -> onProjectCall("duplicate", JSONObject().put("design_id", project?.pages?.getOrNull(currentPage - 1)?.id ?: return false))
            else -> return false
        }
        return true
    }

    override fun logEditorEvent(category: String, action: String, data: JSONObject?) {
        analytics.Analytics.logEvent("Editor $category", mapOf("action" to action, "data" to data?.toString()))
    }

    /** The size and position (page pixels) of media of [size] fitted into [canvasSize]. */
    fun getSizeAndPosition(size: Size, canvasSize: Size): Pair<JSONObject, JSONObject> = fitSizeAndPosition(size, canvasSize, 0.5f)

    /**
     * The size and position (page pixels) that fit media of [size] into [factor] of [canvasSize],
     * keeping its aspect ratio, centred.
     */
    fun fitSizeAndPosition(size: Size, canvasSize: Size, factor: Float): Pair<JSONObject, JSONObject> {
        val canvasWidth = canvasSize.width.toDouble().takeIf { it > 0 } ?: document.width
        val canvasHeight = canvasSize.height.toDouble().takeIf { it > 0 } ?: document.height
        val width = size.width.toDouble().takeIf { it > 0 } ?: 200.0
        val height = size.height.toDouble().takeIf { it > 0 } ?: 200.0
        val scale = min(canvasWidth * factor / width, canvasHeight * factor / height)
        val w = width * scale
        val h = height * scale
        return JSONObject().put("width", w).put("height", h) to JSONObject().put("x", (canvasWidth - w) / 2).put("y", (canvasHeight - h) / 2)
    }

    /** The size of the page shown, in page pixels. */
    val canvasSize: Size get() = Size(document.width, document.height)

    // endregion

    // region Media

    /** Places [photo] on the page: as a new element, or in the element it replaces. */
    fun placeSelectedPhotos(photo: Media, flow: MediaPickingFlow?, justLicensed: Boolean = false) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        if (photo.willReplaceSvgId == null && lastTitle != null && flow != MediaPickingFlow.EDITOR_BACKGROUND)
            photo.willReplaceSvgId = lastTitle
        if (flow == MediaPickingFlow.EDITOR_BACKGROUND) photo.willReplaceSvgId = "background"
        if (photo.willReplaceSvgId != null && !photo.isUploadable()) {
            val params = if (photo.willReplaceSvgId == "background") JSONObject().put("source", JSONObject().put("url", photo.url ?: photo.thumbUrl))
            else JSONObject().put("source", JSONObject().put("url", photo.url ?: photo.thumbUrl)).put("keep_box_size", true)
            SetImageAction(photo, flow, justLicensed, "")(this, params)
            return
        }
        if (photo.willReplaceSvgId != null) {
            val base64UploadId = "BASE64_${java.util.UUID.randomUUID()}"
            doAsync(task = ImageUpdateAction(photo, base64UploadId, SetImageAction(photo, flow, justLicensed, base64UploadId), flow))
            return
        }
        placeMedia(photo, flow, canvasSize, justLicensed)
        Logger.d("Placing ${photo.url} in ${webView.url}")
    }

    /** Adds [photo] as a new element of the page ([AddPhotoToCanvas]). */
    fun placeMedia(photo: Media, flow: MediaPickingFlow?, canvasSize: Size, justLicensed: Boolean) {
        if (photo.url?.endsWith(".svg", true) == true) {
            placeVectorOrImageOnCanvas(photo, photo.size, true, photo.thumbUrl ?: photo.url ?: return, photo.url, "vector", photo)
            return
        }
        if (justLicensed) Logger.d("Placing licensed ${photo.licenseId}")
        if (photo.isUploadable()) {
            placeUploadablePhoto(photo, flow, canvasSize)
            return
        }
        doAsync(task = AddPhotoToCanvas(this, photo, canvasSize, flow ?: MediaPickingFlow.EDITOR_IMAGE))
    }

    /** Adds a vector or image from [thumbSrc]/[originalSrc] as a new element of [type]. */
    fun placeVectorOrImageOnCanvas(licenseable: Licenseable?, size: Size, isVector: Boolean, thumbSrc: String, originalSrc: String?, type: String, media: Media? = null) {
        val place = PlaceVectorOrImageOnCanvasSize(this, size, JSONObject(), isVector, thumbSrc, originalSrc, type, licenseable)
        place(canvasSize)
        if (media?.paid == true) media.willReplaceSvgId?.let { elementsById[it] = media }
    }

    /** Asks whether to cancel the uploads still running; [onCancel] runs once they are cancelled. */
    fun askToCancelUploads(onCancel: () -> Unit) {
        val state = CancelUploadDialogState(this, Ref.BooleanRef(), activeFunctions.toMutableList(), onCancel)
        alert(R.string.are_you_sure_q) {
            positiveButton(android.R.string.ok, CancelUploadConfirmAction(state))
            negativeButton(android.R.string.cancel, CancelUploadDismissAction)
        }.showWithContentDescriptions()
    }

    /**
     * Adds a photo of the device as a new element: a small copy goes into the page at once, the
     * photo itself is uploaded and replaces it ([AddPhotoSuccessCallback]).
     */
    private fun placeUploadablePhoto(photo: Media, flow: MediaPickingFlow?, canvasSize: Size) {
        val step = AddPhotoToCanvasStep(AddPhotoToCanvasUpload(AddPhotoToCanvasPlacement(photo, flow), "BASE64_${java.util.UUID.randomUUID()}"))
        val (joSize, joPosition) = fitSizeAndPosition(photo.size, canvasSize, 0.8f)
        activeFunctions += step.parent.base64UploadId
        updateEditorMode()
        doAsync {
            val file = runCatching { EditorUploader.getRightlySizedFile(this@DesignEditorActivity, photo, EditorUploader.PhotoResizingLogic.Base64Thumb, "transient_${step.parent.base64UploadId}") }.getOrNull()
            val base64 = file?.takeIf { it.exists() }?.let { runCatching { it.toBase64() }.getOrNull().also { _ -> it.delete() } }
            uiThread { activity ->
                val webView = activity.findViewById<WebView>(R.id.webView)
                if (base64 == null || webView == null) {
                    activity.activeFunctions.remove(step.parent.base64UploadId)
                    activity.updateEditorMode()
                    activity.toastRequestProcessingError()
                    return@uiThread
                }
                val params = JSONObject().put("source", JSONObject().put("base_64", base64)).put("size", joSize).put("position", joPosition)
                webView.callJsFunction("image", params.toString(), AddPhotoSuccessCallback(step, activity), AddPhotoErrorCallback(step, activity))
            }
        }
    }

    /** Uploads [photo] to the design's photos ([UploadPhotoAction]). */
    fun uploadPhoto(photo: Media, flow: MediaPickingFlow) {
        UploadPhotoAction(this, photo, EditorUploader.PhotoResizingLogic.Editor, flow)()
    }

    /** Licensed media: records the element of [licenseable] as one to pay for. */
    fun putElementState(licenseable: Licenseable, id: String, replaceAsImage: Boolean) {
        (licenseable as? Media ?: (licenseable as? EditorElement)?.media())?.let { media ->
            media.willReplaceSvgId = id
            elementsById[id] = media
        }
        if (replaceAsImage) Logger.d("Licensed image $id waits for payment")
    }

    /** Records [licenseable], placed as [id], as licensed media on the page. */
    fun addLicenseable(licenseable: Licenseable, id: String) = putElementState(licenseable, id, licenseable is Media)

    /** Gets [licenseable] ready to be licensed for [type]. */
    fun prepareLicense(licenseable: Licenseable, type: String) {
        Logger.d("Preparing license of ${licenseable.licenseId} for $type")
    }

    /**
     * Obtains the license of [licenseable] (included in the subscription, so no payment) and keeps
     * it placed; without the license the element is removed again ([LicensePlacement]).
     */
    fun obtainLicenseAndPlaceOnCanvas(licenseable: Licenseable, flow: MediaPickingFlow? = null, replaceAsImage: Boolean = false) {
        showProgress(true)
        FirestarterK<Any>(this, "business/marketplace/licences", null, ConfigLoader.apiUrl()) { response ->
            val owned = (response.data as? JSONArray)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it)?.optString("id") } } ?: emptyList()
            val purchased = if (licenseable.licenseId != null && licenseable.licenseId in owned) listOfNotNull(licenseable as? Media) else null
            LicensePlacement(flow ?: MediaPickingFlow.EDITOR_IMAGE, licenseable.includedInSubscription, licenseable, replaceAsImage)(this, purchased)
        }
    }

    /** Forgets the pending purchase of [photo] (it is placed as it is). */
    fun clearMediaPurchase(photo: Media) {
        photo.purchaseJson = null
        photo.willReplaceSvgId?.let { elementsById.remove(it) }
    }

    /** Empties the cart of licensed media on the page, then does [andDo]. */
    fun clearShoppingCart(andDo: () -> Unit) {
        elementsById.clear()
        ClearShoppingCartAction(andDo)()
    }

    /** Shows the payment for the licensed media on the page, for [flow]. */
    fun showMediaLicensePayment(flow: com.dorderio.app.model.ExportFlow?) {
        val fragment = Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT.create()
        fragment.arguments = (fragment.arguments ?: Bundle()).apply {
            putString("argMedia", elementsById.values.toList().toJsonString())
            flow?.let { putString("argExportFlow", it.name) }
        }
        showFragmentInPulloutPicker(fragment, true)
    }

    /** Opens the brand kit element [element] to replace the element [id]. */
    fun openElementPage(element: BrandKitElement, id: String) {
        placeSelectedPhotos(element.toMedia().apply { willReplaceSvgId = id }, MediaPickingFlow.EDITOR_IMAGE)
    }

    // endregion

    // region Print check

    /** Opens the print check for [printPages] ([PrintFlowResultHandler] takes the editor's answer). */
    fun startPrintFlow() {
        val pages = printPages ?: return
        val webView = findViewById<WebView>(R.id.webView) ?: return
        if (!editorLoaded) return
        val orderPages = printOrderJson?.batch?.pageIds?.mapNotNull { it.toLongOrNull() }
        printFlowResult = PrintFlowResultHandler(this, orderPages, pages)
        AppBridge.callModuleAction(webView, "printing", "open", JSONObject().put("pages", JSONArray(pages.toList())).toString())
    }

    private var printFlowResult: ((JSONObject, JSONArray, String) -> Unit)? = null

    /** Reads the bleed of the design from the print check's [document]. */
    fun parseBleedMargins(document: JSONObject) {
        bleedMargins = document.optJSONObject("bleed")
        bleedPresent = bleedMargins?.let { margins -> margins.keys().asSequence().any { margins.optDouble(it, 0.0) > 0 } } ?: false
        bleedEnabled = bleedPresent
        bleedAbsent = !bleedPresent
    }

    /** Shows [step] of the print check. */
    fun showPrintStep(step: PrintStep) = startPrintStep(step)

    /** Starts [step] of the print check ([StartPrintStepLambda]). */
    fun startPrintStep(step: PrintStep, navigatingBackwards: Boolean = false) {
        StartPrintStepLambda(step, navigatingBackwards)(this)
        if (step == PrintStep.IMAGES) findViewById<WebView>(R.id.webView)?.let { AppBridge.callModuleAction(it, "printing", "check_images") }
    }

    /** Ends [step]; with [passed] the check moves on to the next step. */
    fun finishPrintStep(step: PrintStep, passed: Boolean) {
        if (printStep != step) return
        removeScreen(step.screen)
        printStep = null
        if (passed) {
            val next = PrintStep.values().getOrNull(step.ordinal + 1)?.let { if (it == PrintStep.BLEED && bleedEnabled) PrintStep.PROOF else it }
            if (next != null) startPrintStep(next) else DoWithCleanProjectOpenOrderPrint(this)()
        }
    }

    /** Leaves the print check. */
    fun finishPrintFlow() {
        printStep?.let { removeScreen(it.screen) }
        printStep = null
        printPages = null
        isAutoAdvancing = false
        lockPullOutPicker(false)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        updatePrimaryToolsLayout()
        setEditorEnabled(true)
    }

    /**
     * Has the print-ready PDF of the order's pages made for the proof ([DownloadProjectService], which
     * hands it to the proof pull-out); with [mirrorEdges] the bleed is made by mirroring the edges.
     */
    fun checkProof(mirrorEdges: Boolean) {
        val project = project ?: return
        val order = printOrderJson ?: return
        val ids = order.orderBatch?.pageIds.orEmpty()
        val pages = project.pages.indices.filter { project.pages[it].pageId in ids }.toIntArray()
        startNotificationService(DownloadProjectService.downloadIntent(this, project, Format.PDF, Format.PDF.highQuality, false, pages)
            .putBleedExtras(isAutoBleed = mirrorEdges).putExtra("print_order", order.toJsonString()))
    }

    /** Shows whether the current print step passed (true), failed (false) or runs (null). */
    fun setPrintStatus(passed: Boolean?) {
        awaitingBoolean = passed
        findViewById<View>(R.id.bAccept)?.let { it.isEnabled = passed != false; it.alpha = if (passed == false) .4f else 1f }
    }

    /** Updates the title of the print check for the step shown. */
    fun updatePrintStepTitle() {
        printStep?.let { findViewById<com.dorderio.core.view.TextView>(R.id.tvEditorActionDetailedTitle)?.setText(it.titleId) }
    }

    /** Checks the images of the ordered page [pageId] next. */
    fun updatePrintImages(pageId: Any) {
        val index = project?.pages?.indexOfFirst { it.pageId.toString() == pageId.toString() } ?: return
        if (index >= 0) onMoveToPage(JSONObject().put("page_number", index + 1))
        findViewById<WebView>(R.id.webView)?.let { AppBridge.callModuleAction(it, "printing", "check_images") }
    }

    /** Drops the print order, when its pages no longer match the design. Returns whether there was one. */
    fun clearPrintOrder(): Boolean {
        val had = printOrderJson != null || printPages != null
        printOrderJson = null
        printPages = null
        intent.removeExtra("argPrintOrder")
        intent.removeExtra("argPrintPages")
        return had
    }

    /** Whether the details of the print check fit on screen next to the design. */
    fun shouldShowActionDetails(): Boolean = !isCompactLayout()

    /** A small screen in portrait, where the print check hides its details. */
    fun isCompactLayout(): Boolean = resources.configuration.orientation != android.content.res.Configuration.ORIENTATION_LANDSCAPE && resources.configuration.screenHeightDp < 600

    // endregion

    // region Downloads

    /** Queues a download of [pages] of the design as [format] in [quality], shared with [shareToPackage] if given. */
    fun queueDownload(format: Format, pages: List<Int>, quality: String, shareToPackage: String?) {
        val export = PendingExport(format, pages, quality, shareToPackage)
        downloadQueue += export
        if (downloadQueue.size == 1) startVideoDownload(export)
    }

    /** Starts the download [export]: the editor produces the file and hands it to [JavaScriptInterface.downloadFile]. */
    fun startVideoDownload(export: PendingExport) {
        val webView = findViewById<WebView>(R.id.webView) ?: return
        downloadNotificationBuilder = NotificationCompat.Builder(this, "2.info")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(project?.title)
            .setProgress(100, 0, true)
        AppBridge.callModuleAction(webView, "editor", "export", JSONObject()
            .put("format", export.format.downloadFormat).put("quality", export.quality)
            .put("pages", JSONArray(export.pages)).put("share", export.shareToPackage ?: JSONObject.NULL).toString())
    }

    // endregion

    // region Panels and tool bars

    /** The actions bar's actions. */
    val actions: List<ElementAction> get() = items

    /** The actions of the selection, for the actions bar. */
    override fun fetchItems() = appendAll(getApplicableElements())

    override fun getPickerFragment(): ScreenFragment? =
        currentScreen?.takeIf { it.screenInfo == Screen.SIMPLE_EDITOR || it.screenInfo == Screen.LAYERS }

    override fun isLayersPickerShown(): Boolean = findLayersFragment() != null

    /** The tools sit in a side bar in landscape (llEditorRightBar): the photo picker offers the backgrounds. */
    override val hasSideBar get() = true

    // The search bar of the photo picker's online photos (in its pull-out's layout)
    override val screen: ScreenId get() = Screen.ONLINE_PHOTO_PICKER
    override val searchField: EditText? get() = currentScreen?.view?.findViewById(R.id.etOnlineSearch)
    override val clearButton: View? get() = currentScreen?.view?.findViewById(R.id.bClear)
    override val optionsButton: View? get() = currentScreen?.view?.findViewById(R.id.bSearchSettings)
    override val browseView: View? get() = currentScreen?.view?.findViewById(R.id.rlSearch)

    override fun getHint(index: Int, screen: ScreenId): Int = getSearchHint(screen)

    /** Whether a pull-out or the layers are open. */
    fun hasOpenPanel(): Boolean = pullOutState.shown || isLayersPickerShown()

    /** Closes the pull-out and the layers. */
    fun closeOpenPanel() {
        hideEditorAction()
        closeLayers()
    }

    /** Shows the actions of the selection again. */
    fun showElementActions() {
        appendAll(getApplicableElements(true))
        isEditorEnabled(true)
    }

    /** Enables or disables the tools that act on the design (during the print check). */
    fun setEditorEnabled(enabled: Boolean) {
        for (id in listOf(R.id.bAdd, R.id.bElementsP, R.id.bElementsL, R.id.bImagesP, R.id.bImagesL, R.id.bTextsP, R.id.bTextsL))
            findViewById<View>(id)?.isEnabled = enabled
        findViewById<View>(R.id.rlElementActionsBar)?.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    override fun updateTopBar() {
        updatePrimaryToolsLayout()
        updateToolbarButtons()
        updatePrintButtons()
    }

    override fun updateToolbar() {
        title = project?.title
        updateToolbarButtons()
    }

    override fun updateBottomBar(animate: Boolean) {
        updatePageNumbers()
    }

    /** The layers panel, once open, lists the page's layers. */
    override fun onPullOutOpened() {
        if (currentScreen?.screenInfo == Screen.LAYERS) requestLayers()
    }

    /** The layers panel has the page's layers from cmdShowLayers; the actions bar follows them. */
    override fun onLayersUpdated() = updateToolbarButtons()

    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdEditorRunJs" -> event.text?.let { js -> findViewById<WebView>(R.id.webView)?.runJs(js) }
            "cmdRequestLayers" -> requestLayers()
            "cmdReloadLayer" -> event.text?.takeIf { it.isNotEmpty() }?.let { id -> fetchDesignLayers(id) { Event("cmdAddLayers", id, data = it).post(0L) } }
            "cmdTextChanged" -> {
                val element = event.data as? EditorElement ?: elements.firstOrNull { it.type.isText } ?: return
                val text = event.text ?: return
                currentTitle = text
                runDelayed(300L, UpdateTextDelayedAction(element, this, text))
            }
            "cmdFontSelected" -> {
                super.onEventMainThread(event) // the selected texts' settings take the font; the page gets it too
                val font = event.data as? com.dorderio.app.model.FontSelection
                if (font != null && (event.extra as? com.dorderio.app.fragments.library.BrandKitContext)?.isEditor() == true) findViewById<WebView>(R.id.webView)?.let { webView ->
                    elements.filter { it.type.isText }.forEach { AppBridge.setProperty(webView, it.id, JSONObject().put("font", JSONObject().put("family", font.family.familyName).put("bold", font.bold).put("italic", font.italic)).toString()) }
                }
            }
            "cmdTextSizeChanged" -> elements.filter { it.type.isText }.forEach { element ->
                findViewById<WebView>(R.id.webView)?.let { AppBridge.setProperty(it, element.id, JSONObject().put("font", JSONObject().put("size", event.number)).toString()) }
            }
            "cmdMediaSelected" -> event.media?.let { media -> placeSelectedPhotos(media, event.pickingFlow) }
            "cmdPhotoUploaded" -> {
                val media = event.media ?: return
                val id = media.willReplaceSvgId ?: return
                findViewById<WebView>(R.id.webView)?.let { webView ->
                    val params = JSONObject().put("source", JSONObject().put("url", media.url))
                    if (id == "background") AppBridge.setProperty(webView, "background", params.toString()) else AppBridge.setProperty(webView, id, params.put("keep_box_size", true).toString())
                }
                activeFunctions.remove(id)
                updateEditorMode()
                updateToolbarButtons()
            }
            "cmdElementSelected" -> when (val item = event.data) {
                is Media -> placeSelectedPhotos(item, event.pickingFlow ?: MediaPickingFlow.EDITOR_IMAGE)
                is EditorElement -> if (item.type == ElementType.shape) onEventMainThread(Event("cmdAddShape", data = JSONObject().put("path", item.svgPath)
                    .put("fill", item.fillColor).put("stroke", item.strokeColor).put("strokeWidth", item.strokeWidth))) else placeSelectedPhotos(item.media(), MediaPickingFlow.EDITOR_IMAGE)
                else -> event.text?.takeIf { it.isNotEmpty() }?.let { url ->
                    placeVectorOrImageOnCanvas(null, Size(200.0, 200.0), url.endsWith(".svg", true), url, url, if (url.endsWith(".svg", true)) "vector" else "image")
                }
            }
            "cmdAddText" -> findViewById<WebView>(R.id.webView)?.sendWithCallbacks("text",
                JSONObject().put("text", event.text?.ifEmpty { null } ?: getString(R.string.app_name)).toString(), AddTextErrorHandler(this), AddTextHandler(this))
            "cmdAddShape" -> findViewById<WebView>(R.id.webView)?.sendWithCallbacks("shape",
                (event.data as? JSONObject ?: JSONObject().put("shape", event.text ?: "rect")).toString(), AddShapeErrorHandler(this), AddShapeHandler(this))
            "cmdAddSticker" -> findViewById<WebView>(R.id.webView)?.sendWithCallbacks("vector",
                JSONObject().put("src", event.text).put("thumb_src", event.text).toString(), AddStickerErrorHandler(this), AddStickerHandler(this))
            "cmdBrandKitElementSelected" -> when (val item = event.data) {
                is com.dorderio.app.model.BrandKitText -> AddLibraryTextToCanvasAction(this, item)()
                is com.dorderio.app.model.BrandKitAsset -> placeSelectedPhotos(item.toMedia(), MediaPickingFlow.EDITOR_IMAGE)
            }
            "cmdApplyVersion" -> event.text?.takeIf { it.isNotEmpty() }?.let { restoreServerVersion(it) }
            "cmdEditorPageMoved" -> {
                val pages = project?.pages?.map { it.id }?.toMutableList() ?: return
                val from = event.number
                val to = (event.extra as? Int) ?: return
                if (from !in pages.indices || to !in pages.indices) return
                pages.add(to, pages.removeAt(from))
                onProjectCall("order", JSONObject().put("pages", JSONArray().apply { pages.forEach { put(JSONObject().put("id", it)) } }))
            }
            "cmdShowPageOrder" -> performSave(ActionOnSave.PAGE_ORDER)
            "cmdRequestShapeCategories" -> onEditorEvent("editor.shapes.categories", JSONObject(), JSONArray(SHAPE_CATEGORIES.map { JSONObject().put("key", it.first).put("name", it.second) }))
            "cmdRequestShapes" -> onEditorEvent("editor.shapes.list", JSONObject(), JSONArray(BASIC_SHAPES.map { (name, path) -> JSONObject().put("id", name).put("name", name).put("path", path) }))
            "cmdCheckImageQuality" -> findViewById<WebView>(R.id.webView)?.let { AppBridge.callModuleAction(it, "printing", "check_images") }
            "cmdStartBleedCheck" -> startPrintStep(PrintStep.BLEED)
            "cmdCheckBleed" -> setPrintStatus(bleedPresent || bleedAbsent)
            "cmdCheckProof" -> checkProof(event.flag == true)
            "cmdMirrorEdges" -> event.flag?.let { bleedAbsent = it }
            "cmdCancelPrintFlow" -> finishPrintFlow()
            "cmdDeletedElement", "cmdDelayedDeleteElement" -> if (event.command == "cmdDelayedDeleteElement") event.text?.let { deleteElement(it) }
            "cmdUpdateProjectInEditor" -> event.project?.takeIf { it.encodedId == projectId }?.let { project = it; updatePageNumbers() }
            "cmdNotifyEditorSaveServiceActive" -> Unit
            "cmdNewSearchString" -> onNewSearchString(event)
            else -> super.onEventMainThread(event)
        }
    }

    /** Restores the server's version [versionId] of the page shown. */
    private fun restoreServerVersion(versionId: String) {
        FirestarterK<JSONObject>(this, "page/versions/$versionId/restore", jsonBody(JSONObject()), ConfigLoader.apiUrl()) { response ->
            val content = response.result?.optJSONObject("content")
            if (content != null) {
                findViewById<WebView>(R.id.webView)?.let { webView ->
                    AppBridge.evaluate(webView, AppBridge.script("history", "call", "restore", JSONObject.quote(content.toString())), CompareHistoryErrorHandler(this))
                }
            } else toastRequestProcessingError()
        }
    }

    // endregion

    private fun registerNetworkCallback() {
        runCatching {
            val callback = EditorNetworkCallback(this)
            (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).registerDefaultNetworkCallback(callback)
            networkCallback = callback
        }.onFailure { Logger.log(5, it) }
    }

    private fun jsonBody(json: JSONObject): RequestBody = json.toString().toRequestBody("application/json".toMediaTypeOrNull())

    companion object {
        /** The editors alive, for the lambdas that only hold a listener of one. */
        private val liveEditors = WeakHashMap<DesignEditorActivity, Boolean>()

        /** The editors alive now. */
        fun liveEditors(): List<DesignEditorActivity> = synchronized(liveEditors) { liveEditors.keys.toList() }

        /** The shape categories the editor offers: key and name. */
        private val SHAPE_CATEGORIES = listOf("basic" to "Basic")

        /** The basic shapes: name and SVG path in a 100×100 box. */
        private val BASIC_SHAPES = listOf(
            "rect" to "M0 0H100V100H0Z",
            "ellipse" to "M50 0A50 50 0 1 1 49.99 0Z",
            "triangle" to "M50 0L100 100H0Z",
            "diamond" to "M50 0L100 50L50 100L0 50Z",
            "star" to "M50 0L61 35H98L68 57L79 91L50 70L21 91L32 57L2 35H39Z",
            "arrow" to "M0 35H60V10L100 50L60 90V65H0Z"
        )

        /** Pixels of [value] in [unit] at 96 dpi, as the editor measures pages. */
        fun pixels(value: Double, unit: String): Double = value * when (unit.lowercase()) {
            "in" -> 96.0
            "cm" -> 96.0 / 2.54
            "mm" -> 96.0 / 25.4
            "pt" -> 96.0 / 72.0
            else -> 1.0
        }

        /** [DesignEditorActivity.loadRestrictions] of [activity]. */
        fun loadRestrictions(activity: DesignEditorActivity) = activity.loadRestrictions()

        /** [DesignEditorActivity.scheduleHistoryCompare] of [activity]. */
        fun scheduleHistoryCompare(activity: DesignEditorActivity) = activity.scheduleHistoryCompare()

        /** [DesignEditorActivity.checkHistoryVersion] of [activity]. */
        fun checkHistoryVersion(activity: DesignEditorActivity, post: Boolean) = activity.checkHistoryVersion(post)

        /** [DesignEditorActivity.putElementState] of [activity]. */
        fun putElementState(activity: DesignEditorActivity, licenseable: Licenseable, id: String, replaceAsImage: Boolean) =
            activity.putElementState(licenseable, id, replaceAsImage)

        /**
         * Prepares the layers of [elements] for the layers panel, off the main thread: asks the
         * editor for each element's details, adds the inner layers of groups (one level deeper per
         * [recursionLevel]) and of stickers, and hands the finished list to [callback].
         */
        fun prepareLayers(
            context: AnkoAsyncContext<DesignEditorActivity>,
            elements: List<EditorElement>,
            inSelection: Boolean,
            restrictions: JSONObject,
            parent: EditorElement?,
            recursionLevel: Int,
            callback: (List<Nothing>) -> Unit
        ) {
            if (elements.isEmpty()) {
                callback(emptyList())
                return
            }
            val logPrefix = "${parent?.id ?: "page"}/$recursionLevel"
            val waiting = arrayOf(elements.size)
            val layers = elements.toMutableList()
            val addInnerLayers = AddInnerLayers(waiting, layers, logPrefix)
            @Suppress("UNCHECKED_CAST")
            val checkForCompletion = CheckForCompletion(waiting, logPrefix, recursionLevel, layers, inSelection) { callback(it as List<Nothing>) }
            for (element in elements) {
                val innerLayers = PrepareInnerLayers(element.id, context, logPrefix, layers, inSelection, restrictions, recursionLevel, addInnerLayers, checkForCompletion)
                val details = PrepareLayerDetails(element.id, element, innerLayers, context, logPrefix, layers, inSelection, restrictions, recursionLevel, addInnerLayers, checkForCompletion)
                if (!context.uiThread(details)) checkForCompletion.checkForCompletion()
            }
        }
    }
}
