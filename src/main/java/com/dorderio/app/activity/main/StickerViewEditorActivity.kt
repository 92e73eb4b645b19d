/*
 * Turns pictures, SVG artwork and text into stickers on a StickerView and keeps an undo and a redo
 * stack of their changes. Each sticker event from the view (tap, drag, delete, duplicate, modify)
 * becomes an EditorElement snapshot wrapped in a StickerActionRecord; undo and redo replay those
 * records against the view. New media is tracked in pendingDownloads from the moment loading
 * starts until onDownloadFinished. That way a stale result is dropped, and the bottom bar stays
 * hidden while anything is still loading. SVG text is normalised and scanned with the companion
 * patterns to find its editable fill and stroke colours. Bus events ("cmd…") drive adding
 * stickers, text edits, font changes and licence swaps.
 */
package com.dorderio.app.activity.main

import android.content.ComponentCallbacks2
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.FragmentContainerView
import graphics.withAlpha
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitImage
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.StandardText
import com.dorderio.app.model.TextSettings
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.contactSupport
import kotlin.text.toFloatOrNull as toFloatSafely
import com.dorderio.app.utilities.toastUnexpectedError as toastError
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.core.base.fadeIn
import com.dorderio.core.base.fadeOut
import com.dorderio.core.base.lockUi
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.fragment.screenInfo
import com.dorderio.core.util.checkBoxAlert as alertWithCheckbox
import com.dorderio.core.util.doAsync
import com.dorderio.core.util.deserialize as fromJson
import com.dorderio.core.util.inflate
import com.dorderio.core.util.loadBitmap
import com.dorderio.core.util.prepareWindow
import com.dorderio.core.util.loadFile as requestFile
import com.dorderio.core.util.loadPath as requestUrl
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.view.ImageView
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import com.theartofdev.edmodo.cropper.CropImage
import common.cacheDir as appCacheDir
import graphics.parseColor as colorOrNull
import resources.displayMetrics
import resources.getString as string
import org.jetbrains.anko.AnkoAsyncContext as AsyncContext
import fonts.FontLibrary
import logging.logDebug
import logging.logException
import logging.logInfo
import logging.logWarning
import com.dorderio.app.model.BrandKitAsset
import com.dorderio.app.model.BrandKitElement
import com.dorderio.app.model.BrandKitIcon
import com.dorderio.app.model.BrandKitLogo
import com.dorderio.app.model.BrandKitText
import com.dorderio.app.model.ElementAction
import com.dorderio.app.model.FontSelection as FontSettings
import com.dorderio.app.model.StickerElements
import com.dorderio.app.model.media
import org.json.JSONObject
import com.dorderio.app.widget.stickerView.Sticker
import stickers.TextSticker
import stickerview.configDefault
import com.dorderio.core.util.isUrl as isOnlineUrl
import java.io.File
import java.net.URL
import java.util.Stack
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlin.math.roundToInt

abstract class StickerViewEditorActivity : EditorActivity(), StickerView.OnStickerOperationListener, StickerElements.Listener {
    /**
     * Patterns for scanning SVG text after addOrReplaceSvgStickerFromString has turned every
     * double quote into a single quote, which is why only single quotes appear in them.
     */
    companion object {
        /**
         * Declaration keys whose value is taken as a sticker colour in collectColors, in addition
         * to the plain "color" key.
         */
        val colorAttributes = listOf("fill", "stop-color", "flood-color", "lighting-color")
        /**
         * Matches an opening tag of a listed element that carries a colour or stroke attribute
         * whose value does not start with 'none or 'url.
         */
        val SVG_BLOCK_PATTERN: Pattern = Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? (fill|color|stop-color|flood-color|lighting-color|stroke)=(?!'none|'url)[^>]+?>")
        /**
         * Matches a style-sheet rule such as "path{fill:#fff}" whose colour or stroke value is not
         * none or url(...).
         */
        val SVG_STYLE_PATTERN: Pattern = Pattern.compile("(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting) *?\\{[^}]*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}]+?\\}")
        /**
         * Matches an element whose inline style='...' holds a colour or stroke declaration that is
         * not none or url(...).
         */
        val SVG_EMBEDDED_STYLE_PATTERN: Pattern = Pattern.compile("<(g|path|fe|circle|ellipse|line|pattern|polygon|polyline|rect|stop|text|textPath|tspan|feFlood|feDropShadow|feDiffuseLighting|feSpecularLighting)[^>]*? style=' *?\\{?[^}']*?(fill|color|stop-color|flood-color|lighting-color|stroke):(?!none|url)[^}']+?\\}?'")
    }

    final override val hasTopBar: Boolean = true

    /**
     * Elements built for selection by StickerElements.toSelectableElement; the entry with a
     * deleted sticker's id is removed in onStickerDeleted.
     */
    val selectableElements: MutableList<EditorElement> = ArrayList()
    /**
     * True while an undo or redo re-adds a sticker in the background; undo() and redo() do nothing
     * while it is set, so a second step cannot act on a half-restored view.
     */
    var isUndoing = false
    /**
     * Set by a "cmdOnLicensedPing" aimed at this instance; cleared in onDownloadFinished once no
     * paid sticker is left on the view.
     */
    var isLicensed = false

    /**
     * One reversible step; the activity is passed in so the step can reach the sticker view when
     * it is replayed.
     */
    interface StickerAction {
        fun undo(ea: StickerViewEditorActivity)
        fun redo(ea: StickerViewEditorActivity)
    }

    /**
     * Records one sticker change as its state before (old) and after (new), plus its z-index
     * before and after. A null old means the sticker was added, a null new means it was removed,
     * and equal ids with different indices mean it was reordered.
     */
    class StickerActionRecord(
        var old: EditorElement?,
        var new: EditorElement?,
        val oldIndex: Int,
        val newIndex: Int
    ) : StickerAction {
        /**
         * A record with neither side cannot be undone or redone, so it is refused when built.
         */
        init {
            if (old == null && new == null)
                throw IllegalArgumentException("old and new must not both be null")
        }

        /**
         * Picks the case from which ids are present; the sticker to act on is found in the view by
         * the new element's id.
         */
        override fun undo(ea: StickerViewEditorActivity) {
            val oldU = old?.id
            val newU = new?.id
            // Null when the added sticker is no longer on the view; removeSticker then gets null.
            val sNew = if (newU != null) (ea.getCachedView(R.id.stickerView) as StickerView).stickers.firstOrNull { it.id == newU } else null

            if (oldU == null && newU == null) {
                throw IllegalStateException()
            } else if (newU != null && oldU == null) {
                // Added
                (ea.getCachedView(R.id.stickerView) as StickerView).removeSticker(sNew, byUser = false, undo = true)
            } else if (oldU != null && newU == null) {
                // Removed
                ea.doAsync {
                    // The flag is set through the async context's weak reference, so a destroyed
                    // activity is not kept alive; the callback clears it once the sticker is back.
                    weakRef.get()?.isUndoing = true
                    StickerElements.addSticker(this, old!!) { weakRef.get()?.isUndoing = false }
                }
            } else if (oldU == newU && oldIndex != newIndex) {
                // Reordered
                (ea.getCachedView(R.id.stickerView) as StickerView)
                    .moveSticker((ea.getCachedView(R.id.stickerView) as StickerView).indexOf(sNew), oldIndex, false, true)
            } else {
                // Modified
                ea.doAsync {
                    weakRef.get()?.isUndoing = true
                    // Modified: the old state is added first and the current sticker is removed
                    // only in the callback, so the view is never left without the sticker. A drag
                    // record whose two indices are equal also lands here.
                    StickerElements.addSticker(this, old!!) {
                        weakRef.get()?.run {
                            (getCachedView(R.id.stickerView) as StickerView).removeSticker(sNew, byUser = false, undo = true)
                            isUndoing = false
                        }
                    }
                }
            }
        }

        /**
         * Mirrors undo: removal and reordering act at once on the sticker found by the old id,
         * while adding and modifying rebuild the new element in the background under isUndoing.
         */
        override fun redo(ea: StickerViewEditorActivity) {
            val oldU = old?.id
            val newU = new?.id
            val sOld = if (oldU != null) (ea.getCachedView(R.id.stickerView) as StickerView).stickers.firstOrNull { it.id == oldU } else null

            if (oldU == null && newU == null) {
                throw IllegalStateException()
            } else if (oldU != null && newU == null) {
                // Removed
                (ea.getCachedView(R.id.stickerView) as StickerView).removeSticker(sOld, byUser = false)
            } else if (newU != null && oldU == null) {
                // Added
                ea.doAsync {
                    weakRef.get()?.isUndoing = true
                    StickerElements.addSticker(this, new!!) { weakRef.get()?.isUndoing = false }
                }
            } else if (oldU == newU && oldIndex != newIndex) {
                // Reordered
                (ea.getCachedView(R.id.stickerView) as StickerView)
                    .moveSticker((ea.getCachedView(R.id.stickerView) as StickerView).indexOf(sOld), newIndex, false, false)
            } else {
                // Modified
                ea.doAsync {
                    weakRef.get()?.isUndoing = true
                    StickerElements.addSticker(this, new!!) {
                        weakRef.get()?.run {
                            (getCachedView(R.id.stickerView) as StickerView).removeSticker(sOld, byUser = false)
                            isUndoing = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Both stacks hold StickerAction entries with the newest on top; onTrimMemory may drop the
     * oldest ones from the bottom of undoStack.
     */
    val undoStack = Stack<StickerAction>()
    val redoStack = Stack<StickerAction>()

    /**
     * Called when a user change starts a new branch of history; the redo buttons fade only if
     * there was something to redo.
     */
    fun clearRedoStack() {
        if (redoStack.isNotEmpty()) {
            redoStack.clear()
            (getCachedView(R.id.bRedoP) as ImageView).fadeOut(300)
            (getCachedView(R.id.bRedoL) as ImageView).fadeOut(300)
        }
    }

    /**
     * The undo buttons fade in only when the stack goes from empty to one entry.
     */
    fun pushAction(action: StickerAction) {
        undoStack.push(action)
        if (undoStack.size == 1) {
            (getCachedView(R.id.bUndoP) as ImageView).fadeIn(300)
            (getCachedView(R.id.bUndoL) as ImageView).fadeIn(300)
        }
        // Blocks input briefly so the fades and the new record settle before the next touch.
        lockUi(300L)
    }

    /**
     * Turns a finished edit into a modification record: the snapshot in selectedElement2, taken at
     * selection, is old and a fresh element is new, both at the sticker's current index. If no
     * snapshot exists nothing is pushed, but the redo stack is still cleared.
     */
    fun recordStickerUpdate(sticker: Sticker) {
        val scheduledIndex = (getCachedView(R.id.stickerView) as StickerView).indexOf(sticker)
        clearRedoStack()

        selectedElement2?.let { old ->
            val e = createElementForSticker(sticker)
            e.svgString = null
            pushAction(StickerActionRecord(old, e, scheduledIndex, scheduledIndex))
            // The new element becomes the base for the next edit, so each step records only the
            // change since the previous one.
            selectedElement2 = e
        }
    }

    /**
     * Takes the "before" snapshot that recordStickerUpdate will compare against.
     */
    fun Sticker.recordAction() {
        selectedElement2 = createElementForSticker(this)
    }

    /**
     * Moves the top record to the redo stack, updates button visibility on the empty/non-empty
     * transitions, clears the selection, and only then replays the record.
     */
    override fun undo() {
        if (!isUndoing && undoStack.isNotEmpty()) {
            val action = undoStack.pop()
            redoStack.push(action)
            if (undoStack.isEmpty()) {
                (getCachedView(R.id.bUndoP) as ImageView).fadeOut(300)
                (getCachedView(R.id.bUndoL) as ImageView).fadeOut(300)
            }
            if (redoStack.size == 1) {
                (getCachedView(R.id.bRedoP) as ImageView).fadeIn(300)
                (getCachedView(R.id.bRedoL) as ImageView).fadeIn(300)
            }
            lockUi(300L)
            deselectAll()
            action.undo(this)
        }
    }

    /**
     * Pops the top redo record, fades the redo buttons when the stack empties, and replays it.
     */
    override fun redo() {
        if (!isUndoing && redoStack.isNotEmpty()) {
            val action = redoStack.pop()
            if (redoStack.isEmpty()) {
                (getCachedView(R.id.bRedoP) as ImageView).fadeOut(300)
                (getCachedView(R.id.bRedoL) as ImageView).fadeOut(300)
            }
            lockUi(300L)
            action.redo(this)
        }
    }

    /**
     * Ratio of the new text size scale to the old one, set in onTextSizeScaleChanged and used in
     * scaleFactorForHeight.
     */
    var stickerScale = 1f

    /** The scale the stickers of this editor start at (1: their own size); an editor may pick another. */
    open fun getDefaultScale(): Float = 1f

    final override val baseScale: Float get() = getDefaultScale()

    /** A hook for an editor to react once no sticker is selected any more; this one does nothing then. */
    open fun onSelectionCleared() {}

    /** Logs the editor event [action] of [category] (with its [data]) to the analytics. */
    override fun logEditorEvent(category: String, action: String, data: JSONObject?) {
        analytics.Analytics.logEvent("Editor $category", mapOf("action" to action, "data" to data?.toString()))
    }

    /** Draws the toolbar's menu again. */
    override fun updateToolbar() {
        invalidateOptionsMenu()
    }

    /** The stickers make one design without pages: there is no page to add. */
    override fun onAddPage() {}

    /** The stickers make one design without pages: there are no pages to refresh. */
    override fun refreshPages() {}

    /** Each change of the stickers is recorded as it happens ([recordStickerUpdate]); nothing is left to do then. */
    override fun onDesignChanged() {}

    /**
     * Media that is still loading, keyed by the download id from addOrReplaceDrawableSticker. A
     * result is applied only while its key still maps to the same Media, so a later request under
     * the same id, or removing the key, makes the earlier one be discarded.
     */
    val pendingDownloads: MutableMap<String, Media> = ConcurrentHashMap()

    /**
     * Layout inflated into the app bar's tool container in onCreate.
     */
    abstract fun getLayersLayoutId(): Int

    /**
     * Layer and group actions are always removed here; "order all" is also removed when the
     * selection covers every sticker, for example 3 selected out of 3.
     */
    override fun getApplicableActionsForElements(multiple: Boolean, editorElements: List<EditorElement>): MutableList<ElementAction> {
        val actions = super.getApplicableActionsForElements(multiple, editorElements).toMutableList()
        val unsupported = mutableListOf(ElementActionType.Layers, ElementActionType.Group)
        if ((getCachedView(R.id.stickerView) as StickerView).stickerCount == editorElements.size)
            unsupported.add(ElementActionType.LayerOrderAll)
        actions.removeAll { it.type in unsupported }
        return actions
    }

    override fun selectionTargetId(): String? = restoredElementId

    /**
     * Looks each id up once and keeps the result in viewCache23. A null lookup is stored too, but
     * it is looked up again on the next call because null is treated as "not cached".
     */
    override fun getCachedView(id: Int): View? {
        if (viewCache23 == null)
            viewCache23 = HashMap()

        var view = viewCache23!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache23!![id] = view
        }
        return view
    }

    /**
     * Left empty, so cached views are kept for the life of the activity.
     */
    override fun clearViewCache() {}

    override fun resetViewCache() {}

    /**
     * The base class's reset also clears the sticker view's current sticker.
     */
    final override fun resetSelection() {
        super.resetSelection()
        deselectAll()
    }

    /**
     * Redraws only when a sticker was actually selected.
     */
    override fun deselectAll() {
        if ((getCachedView(R.id.stickerView) as StickerView).currentSticker != null) {
            (getCachedView(R.id.stickerView) as StickerView).currentSticker = null
            (getCachedView(R.id.stickerView) as StickerView).invalidate()
        }
    }

    /**
     * Back handling in order: base screens first; then, only when the fragment back stack is
     * empty, secondary tools or the editor action; last, a pull-out fragment, whose closing also
     * clears the selection.
     */
    override fun tryPopCurrentScreen(): Boolean {
        var consumed = super.tryPopCurrentScreen()

        if (!consumed) {
            if (supportFragmentManager.backStackEntryCount <= 0) {
                if (hideSecondaryTools() || hideEditorAction()) {
                    consumed = true
                } else {
                    if (tryHidePullOutFragment(false)) {
                        resetSelection()
                        consumed = true
                    }
                }
            }
        }

        return consumed
    }

    /**
     * Sends the screen, step and editor state along with a live-bug support request.
     */
    override fun showFeedback(currentScreen: String, stepName: String, editor: JSONObject) {
        contactSupport(Support.LIVE_BUG, true) { joParams ->
            joParams.put("screen", currentScreen).put("step", stepName).put("editor", editor)
        }
    }

    /**
     * Kept back while media is loading or an element is being restored; onDownloadFinished calls
     * it again once the last download ends.
     */
    override fun updateBottomBar(animate: Boolean) {
        if (pendingDownloads.isEmpty() && restoredElementId == null)
            super.updateBottomBar(animate)
    }

    /**
     * Memory pressure shrinks the undo history to a level-based cap: 50 or 20 entries, or none at
     * all for the critical and complete levels. Other levels return without change.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)

        val trimTo = when (level) {
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE -> 50
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> 20
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> 0
            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> 20
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> 0
            else -> return
        }

        if (trimTo > 0) {
            while (undoStack.size > trimTo) {
                logDebug("Low memory, undo stack trimmed to $trimTo entries")
                // firstElement is the bottom of the stack, so the oldest steps go first; for
                // example 80 entries at the moderate level leave the newest 50.
                undoStack.remove(undoStack.firstElement())
            }
        } else {
            // Critically low memory, clear redo and undo stacks
            logInfo("Critically low memory, clearing redo and undo stacks")
            undoStack.clear()
            redoStack.clear()
            (getCachedView(R.id.bUndoP) as ImageView?)?.visibility = View.INVISIBLE
            (getCachedView(R.id.bUndoL) as ImageView?)?.visibility = View.INVISIBLE
            (getCachedView(R.id.bRedoP) as ImageView?)?.visibility = View.INVISIBLE
            (getCachedView(R.id.bRedoL) as ImageView?)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Loads media into a DrawableSticker and either adds it or swaps it in for stickerToReplace.
     * By default that is the sticker whose id equals lastTitle. The source is, in order: an SVG
     * string written to a new file, a cached file for online media, a local file, or the thumbnail
     * URL. modify runs in the background before the sticker reaches the view.
     */
    fun addOrReplaceDrawableSticker(
        media: Media,
        type: DrawableSticker.Type,
        forceAdd: Boolean = false,
        stickerToReplace: DrawableSticker? = if (lastTitle != null)
            (getCachedView(R.id.stickerView) as StickerView).stickers.firstOrNull { it.id == lastTitle } as? DrawableSticker
        else null,
        recordReplace: Boolean = true,
        modify: ((DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean)? = null
    ) {
        // The id under which this load is tracked: the replaced sticker's id when replacing, else
        // the first non-null of url, fileUrl, svgString or the media's text.
        val downloadId = stickerToReplace?.id ?: media.url ?: media.fileUrl ?: media.svgString ?: media.toString()
        pendingDownloads[downloadId] = media

        updateLayersState()

        val stickersFolder = File(appCacheDir, "stickers")
        stickersFolder.mkdirs()

        // The SVG text is taken off the media before the sticker is built, and it goes to a file
        // instead.
        val svgString = if (type == DrawableSticker.Type.SVG) media.svgString else null
        media.svgString = null
        // Downloaded online media is cached in the stickers folder under a name derived from its URL
        val cachedFile = if (media.type != Media.typeLocalUrl && media.type != Media.typeAsset)
            File(stickersFolder, media.url!!.replace(File.separatorChar, '_').replace(File.pathSeparatorChar, '-'))
        else null
        // forceAdd skips the cached file; online media whose cached file is missing (or forced)
        // ends with no file and is loaded from thumbUrl below.
        val file = if (svgString != null) {
            File(stickersFolder, "${UUID.randomUUID()}.svg").also {
                media.fileUrl = it.path
            }
        } else if (!forceAdd && cachedFile != null && cachedFile.exists()) {
            cachedFile
        } else if (cachedFile == null) {
            // A "file:" URL is turned into a path through its URI; any other fileUrl is used as a
            // plain path.
            media.fileUrl?.takeIf { it.startsWith("file:") }?.let { File(URL(it).toURI()) } ?: media.fileUrl?.let { File(it) }
        } else {
            null
        }

        // An SVG sticker is built without a bitmap from the file written in the background, so no
        // image request is made.
        if (svgString != null) {
            doAsync {
                file?.writeText(svgString)
                val sticker = DrawableSticker(media, type)
                modify?.invoke(sticker, this)
                runOnUiThread {
                    // Dropped when the entry was removed or replaced meanwhile (for example when
                    // the sticker being replaced was deleted); the id is still released either
                    // way.
                    if (pendingDownloads[downloadId] == media) {
                        if (stickerToReplace != null)
                            (getCachedView(R.id.stickerView) as StickerView).replaceSticker(stickerToReplace, sticker, recordReplace)
                        else
                            (getCachedView(R.id.stickerView) as StickerView).addSticker(sticker)
                    }
                    onDownloadFinished(downloadId)
                }
            }
        } else if (file != null) {
            // On a failed load the user gets an error toast and the id is released, so the bottom
            // bar is not held back.
            requestFile(file).loadBitmap(this) { bitmap ->
                if (bitmap == null) {
                    toastError()
                    onDownloadFinished(downloadId)
                } else {
                    // The media now points at the file it was actually read from.
                    media.fileUrl = file.path
                    val sticker = DrawableSticker(media, type, bitmap)
                    doAsync {
                        modify?.invoke(sticker, this)
                        runOnUiThread {
                            if (pendingDownloads[downloadId] == media) {
                                if (stickerToReplace != null)
                                    (getCachedView(R.id.stickerView) as StickerView).replaceSticker(stickerToReplace, sticker, recordReplace)
                                else
                                    (getCachedView(R.id.stickerView) as StickerView).addSticker(sticker)
                            }
                            onDownloadFinished(downloadId)
                        }
                    }
                }
            }
        } else {
            // Last source: the thumbnail. For paid media with versions it is resized to the
            // media's size and cropped from the top-left corner.
            val thumbRequest = requestUrl(media.thumbUrl)
            if (media.paid && media.versions != null)
                thumbRequest.resizeTo(media.size.width, media.size.height).centerCrop(Gravity.TOP or Gravity.START)

            thumbRequest.loadBitmap(this) { bitmap ->
                if (bitmap == null) {
                    toastError()
                    onDownloadFinished(downloadId)
                } else {
                    val sticker = DrawableSticker(media, type, bitmap)
                    doAsync {
                        modify?.invoke(sticker, this)
                        runOnUiThread {
                            if (pendingDownloads[downloadId] == media) {
                                if (stickerToReplace != null)
                                    (getCachedView(R.id.stickerView) as StickerView).replaceSticker(stickerToReplace, sticker, recordReplace)
                                else
                                    (getCachedView(R.id.stickerView) as StickerView).addSticker(sticker)
                            }
                            onDownloadFinished(downloadId)
                        }
                    }
                }
            }
        }
    }

    /**
     * An online URL gets its extension swapped to svg, for example ".../star.png" becomes
     * ".../star.svg" with thumbnail ".../star.png" when none was set. Other media moves its url
     * into fileUrl (if empty) and drops both URLs.
     */
    fun addSvgSticker(media: Media) {
        val url = media.url
        if (url != null && isOnlineUrl(url)) {
            media.url = url.replaceAfterLast('.', "svg")
            if (media.thumbUrl == null)
                media.thumbUrl = media.url!!.replaceAfterLast('.', "png")
        } else {
            if (media.fileUrl == null)
                media.fileUrl = media.url
            media.url = null
            media.thumbUrl = null
        }
        addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG)
    }

    /**
     * Asks whether the user wants editable colours. Ticking the box loads the real SVG; otherwise
     * a PNG is added as a plain element, and nothing happens when no PNG URL exists.
     */
    fun addOrReplaceSvgStickerWithConfirmation(media: Media) {
        // Paid media always uses its thumbnail. Otherwise the first of url and thumbUrl that does
        // not end in .svg is used; for example "a.svg" and "a.png" give "a.png".
        val pngUrl =
            if (media.paid) {
                media.thumbUrl
            } else {
                media.url?.takeUnless { it.endsWith(".svg", true) } ?: media.thumbUrl?.takeUnless { it.endsWith(".svg", true) }
            }

        if (media.thumbUrl == null)
            media.thumbUrl = pngUrl

        // Updated by the checkbox callback and read when OK is pressed.
        var acceptedSvgTerms = false
        alertWithCheckbox(
            R.string.i_want_to_be_able_to_change_colors_etc,
            R.string.want_to_change_any_colors_q,
            R.string.if_not_tap_ok_to_add_the_sticker_as_an_image_etc,
            acceptedSvgTerms,
            { _ ->
                positiveButton(android.R.string.ok) {
                    if (acceptedSvgTerms) {
                        addOrReplaceExternalSvgSticker(media, DrawableSticker.Type.SVG, media.url ?: media.toString())
                    } else if (pngUrl != null) {
                        media.url = pngUrl
                        addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                    }
                }
            }
        ) { acceptedSvgTerms = it }
    }

    /**
     * Parses SVG text into a colour-editable sticker. The text is normalised, its size comes from
     * the viewBox, and its colours are collected before the caller's modify step runs.
     */
    fun addOrReplaceSvgStickerFromString(
        svgString: String,
        media: Media,
        type: DrawableSticker.Type = DrawableSticker.Type.SVG,
        stickerToReplace: DrawableSticker? = if (lastTitle != null)
            (getCachedView(R.id.stickerView) as StickerView).stickers.firstOrNull { it.id == lastTitle } as? DrawableSticker
        else null,
        downloadId: String = stickerToReplace?.id ?: media.url ?: media.fileUrl ?: media.svgString ?: media.toString(),
        modify: ((DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean)? = null,
        recordReplace: Boolean = true
    ) {
        // Double quotes become single quotes and spaces in front of ; : = and ' are dropped, so
        // `viewBox = "0 0 24 24"` becomes `viewBox='0 0 24 24'`.
        val svg = svgString.replace('"', '\'')
            .replace(Regex(" *?; *?"), ";")
            .replace(Regex(" *?: *?"), ":")
            .replace(Regex(" *?= *?"), "=")
            .replace(Regex(" *?' *?"), "'")

        // Space-separated numbers of the viewBox; non-numeric parts are skipped, so a
        // comma-separated "0,0,24,24" yields no tokens and ends in the error branch.
        val tokens = svg.substringAfter("viewBox='")
            .substringBefore('\'')
            .split(' ')
            .mapNotNull { it.toFloatSafely() }

        // The third and fourth numbers give the size, so '0 0 24 24' makes a 24 by 24 sticker.
        if (tokens.size >= 4) {
            media.type = Media.typeAsset
            media.size = Size(tokens[2], tokens[3])
            media.svgString = svg

            // forceAdd is true, so the SVG text is always written fresh instead of a cached file
            // being reused.
            addOrReplaceDrawableSticker(media, type, true, stickerToReplace, recordReplace) { sticker, asyncContext ->
                val colors = ArrayList<DrawableSticker.ColorInfo>()
                val strokes = ArrayList<String>()
                var minStrokeWidth = Float.MAX_VALUE
                // Numbers the pattern pass a colour was found in: 0 style-sheet rules, 1 inline
                // styles, 2 tag attributes.
                var groupIndex = 0

                // Collects the colours declared in every block found by the matcher
                fun collectColors(
                    matcher: Matcher,
                    blockStart: String,
                    blockEnd: String,
                    separator: Char,
                    assignment: Char,
                    quote: Char?,
                    terminator: Char
                ) {
                    // Each match is cut down to the text between blockStart and the last blockEnd,
                    // then split into declarations. For example "path{fill:#fff;opacity:0.5}"
                    // gives colour "#fff" with opacity 0.5.
                    while (matcher.find()) {
                        val block = matcher.group().substringAfter(blockStart).substringBeforeLast(blockEnd)
                        var color: String? = null
                        var opacity: Float? = null
                        var stroke: String? = null
                        for (declaration in block.split(separator, terminator)) {
                            val key = declaration.substringBefore(assignment).trim()
                            // A declaration without the assignment character gets an empty value.
                            val value = declaration.substringAfter(assignment, "").trim().let { if (quote != null) it.trim(quote) else it }
                            when (key) {
                                in colorAttributes, "color" -> color = value
                                "opacity", "fill-opacity" -> opacity = value.toFloatSafely()
                                "stroke" -> stroke = value.also { strokes.add(it) }
                                "stroke-width" -> value.toFloatSafely()?.let { if (it < minStrokeWidth) minStrokeWidth = it }
                            }
                        }
                        // Only declarations with a colour make an entry; opacity and stroke found
                        // without one are not kept, except that the stroke still counts in
                        // strokes.
                        if (color != null)
                            colors.add(DrawableSticker.ColorInfo(groupIndex, color, opacity, stroke))
                    }
                    // Increases once per call, not per match, so every colour from one pattern
                    // shares an index.
                    groupIndex++
                }

                collectColors(SVG_STYLE_PATTERN.matcher(svg), "{", "}", ';', ':', null, ';')
                collectColors(SVG_EMBEDDED_STYLE_PATTERN.matcher(svg), "style='", "'", ';', ':', null, ';')
                collectColors(SVG_BLOCK_PATTERN.matcher(svg), "<", "/>", ' ', '=', '\'', '\'')

                // When every colour came from style-sheet rules (highest index 0), the sticker
                // gets one fill colour instead of a colour list.
                val lastGroup = colors.maxByOrNull { it.groupIndex }
                if (lastGroup != null && lastGroup.groupIndex == 0) {
                    val color = colors.first()
                    sticker.colors = null
                    val opacity = color.opacity
                    // An opacity is folded into the colour as alpha; for example opacity 0.5 gives
                    // alpha 128 (127.5 rounded), written as eight hex digits.
                    sticker.fillColor = if (opacity != null) {
                        colorOrNull(color.color)?.let {
                            "#%08X".format(withAlpha(it, (opacity * 255).roundToInt()).toLong() and 0xffffffffL)
                        }
                    } else {
                        color.color
                    }
                    sticker.strokeColor = if (color.stroke != null) strokes.lastOrNull() else null
                    sticker.strokeWidth = if (color.stroke != null) minStrokeWidth else null
                } else {
                    // With colours from more than one pass, the fill is the colour seen most often
                    // among entries that carry an opacity, and the stroke is the most common
                    // stroke value.
                    sticker.colors = if (colors.isNotEmpty()) colors else null
                    sticker.fillColor = colors.filter { it.opacity != null }
                        .groupingBy { it.color }
                        .eachCount()
                        .maxByOrNull { it.value }
                        ?.key
                    val strokeColor = strokes.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                    sticker.strokeColor = strokeColor
                    sticker.strokeWidth = if (strokeColor != null) minStrokeWidth else null
                }

                // Result is the caller's modify result, or false when there is none.
                modify?.invoke(sticker, asyncContext) == true
            }
        } else {
            toastError()
            onDownloadFinished(downloadId)
        }
    }

    /**
     * Gets SVG text either from a given file (read in the background) or from media.url over the
     * network, then hands it to addOrReplaceSvgStickerFromString.
     */
    fun addOrReplaceExternalSvgSticker(
        media: Media,
        type: DrawableSticker.Type,
        downloadId: String,
        stickerToReplace: DrawableSticker? = null,
        file: File? = null,
        modify: ((DrawableSticker, AsyncContext<StickerViewEditorActivity>) -> Boolean)? = null,
        recordReplace: Boolean = true
    ) {
        // Both a fileUrl and a file are needed to read locally; any other case downloads.
        if (media.fileUrl != null && file != null) {
            doAsync {
                val svg = file.readText()
                runOnUiThread {
                    addOrReplaceSvgStickerFromString(svg, media, type, stickerToReplace, downloadId, modify, recordReplace)
                }
            }
        } else {
            pendingDownloads[downloadId] = media
            // Registered before the request so a later request for the same id, or removing the
            // key, makes this response be ignored.
            FirestarterK<String>(this, media.url!!, baseUrl = "", raw = true) { result ->
                val svg = result.ok
                if (svg == null) {
                    toastError()
                    onDownloadFinished(downloadId)
                } else if (pendingDownloads[downloadId] == media) {
                    addOrReplaceSvgStickerFromString(svg, media, type, stickerToReplace, downloadId, modify, recordReplace)
                }
            }
        }
    }

    /**
     * Runs only for a text sticker. It takes an undo snapshot, then lets the base picker see the
     * on-screen size. With sticker scale 2 and factor 1 (view 1080 high, stickerScale 1), a size
     * of 40 is shown as 80.
     */
    final override fun showFontPicker(element: EditorElement?, justShowWithoutModification: Boolean): Unit? =
        element?.let {
            val tv = (getCachedView(R.id.stickerView) as StickerView).currentSticker

            if (tv is TextSticker) {
                val fragment = pullOutFragment
                if (fragment?.screenInfo() == Screen.PULL_OUT_TEXT_EDITOR)
                    onPullOutFragmentChanged(fragment)

                tv.recordAction()

                // The stored size is restored after the picker is set up, so the scaling only
                // affects what the picker shows.
                val previousSize = element.textSettings!!.textSize
                element.textSettings!!.textSize = tv.scale() / scaleFactorForHeight * element.textSettings!!.textSize

                super.showFontPicker(element, justShowWithoutModification)

                element.textSettings!!.textSize = previousSize
            }
        }

    /**
     * The snapshot is taken after the editor opens, so the text before editing is what a later
     * recordStickerUpdate compares against.
     */
    final override fun showTextEditor(element: EditorElement?, justShowWithoutModification: Boolean): Unit? =
        element?.let {
            super.showTextEditor(element, justShowWithoutModification)
            val tv = (getCachedView(R.id.stickerView) as StickerView?)?.currentSticker

            tv?.let { sticker ->
                sticker.recordAction()
            }
        }

    /**
     * Undo snapshot of the selected sticker taken at selection time; recordStickerUpdate uses it
     * as "before" and then replaces it.
     */
    var selectedElement2: EditorElement? = null

    /**
     * Commands handled here act on the sticker view; any other command goes to the base class.
     */
    override fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdElementSelected" -> {
                // Without lastTitle this is a new sticker rather than a replacement, so the open
                // editor action is closed first.
                if (lastTitle == null)
                    hideEditorAction()

                val element = event.item as EditorElement
                when (element.type) {
                    // Inline SVG text is added as an SVG sticker of the element's size.
                    ElementType.svg -> {
                        val media = Media(Media.typeAsset)
                        media.svgString = element.svgString
                        media.size = Size(element.size!!.width, element.size!!.height)
                        addOrReplaceDrawableSticker(media, DrawableSticker.Type.SVG) { _, _ ->
                            true
                        }
                    }

                    // Chooses a path: embedded SVG text is parsed directly, SVG or vector elements
                    // are added as SVG (clean icons without asking), and anything else becomes a
                    // bitmap element.
                    ElementType.sticker -> {
                        val media = Media(Media.typeOnlineUrl)
                        media.copyLicenseDataFrom(element)
                        media.url = element.url
                        media.thumbUrl = element.thumbUrl
                        media.svgString = element.svgString
                        media.size = Size(element.size!!.width, element.size!!.height)

                        if (media.svgString != null) {
                            addOrReplaceSvgStickerFromString(media.svgString!!, media)
                        } else if (element.url?.endsWith(".svg", true) == true || element.isVector) {
                            if (element.cleanIcon)
                                addSvgSticker(media)
                            else
                                addOrReplaceSvgStickerWithConfirmation(media)
                        } else {
                            addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                        }
                    }

                    // StandardText.valueOf throws when the element id names no constant. A size of
                    // 0 sp stays 0; otherwise sp are turned into pixels, for example 24 sp at
                    // scaled density 2.0 give 48.
                    ElementType.text -> {
                        val textSizeSp = StandardText.valueOf(element.id).textSizeSp

                        val textSize = if (textSizeSp != 0)
                            displayMetrics().scaledDensity * textSizeSp
                        else
                            0f

                        val family = FontLibrary.defaultFamilies.first()
                        val fontSelection = FontSettings(family, family.variant(400, false)!!)

                        val text = TextSticker(
                            TextSettings(fontSelection, textSize),
                            string(R.string.double_tap_on_text_to_edit)
                        )

                        // The sticker is added only after its typeface has loaded, so it first
                        // appears with the right font and layout.
                        Fonts.loadTypeface(this, fontSelection.familyName, fontSelection.key) { tf ->
                            text.paint.typeface = tf
                            text.refreshLayout()

                            (getCachedView(R.id.stickerView) as StickerView).addSticker(text)

                            text.refreshLayout()
                            (getCachedView(R.id.stickerView) as StickerView).invalidate()
                        }
                    }

                    else -> Unit
                }
            }

            "cmdOnLicensedPing" -> {
                // Pings carry a hash code, so only the instance that asked reacts.
                if (event.number == hashCode()) {
                    isLicensed = true
                    super.onEventMainThread(event)
                }
            }

            "cmdOnLicensed" -> {
                @Suppress("UNCHECKED_CAST")
                val licenses = event.item as List<Licenseable>
                @Suppress("UNCHECKED_CAST")
                val data = event.extra as Map<String?, Set<BrandKitElement>>

                // For each licence, every drawable sticker with that licence id is swapped for the
                // licensed media. getValue throws when the map has no entry for the id.
                for (license in licenses) {
                    val image = data.getValue(license.licenseId)

                    // An asset is preferred among the returned elements; otherwise the first one
                    // is used.
                    val element = image.firstOrNull { it is BrandKitAsset } ?: image.firstOrNull()

                    if (element != null) {
                        for (sticker in (getCachedView(R.id.stickerView) as StickerView).stickers.asSequence()
                            .filter { (it as? DrawableSticker)?.media?.licenseId == license.licenseId }
                            .filterIsInstance<DrawableSticker>()) {
                            // Replaces in place with recordReplace false; an asset with imageType
                            // 1 becomes an element sticker, anything else keeps the sticker's
                            // type.
                            addOrReplaceDrawableSticker(
                                element.media(),
                                if ((element as? BrandKitAsset)?.imageType == 1) DrawableSticker.Type.ELEMENT else sticker.type,
                                false,
                                sticker,
                                false
                            )
                        }
                    } else {
                        val error = Exception("License ${license.purchaseJson} returned invalid assets: ${image.joinToString { "$it" }}")
                        logException(error)
                        showError(error)
                    }
                }
            }

            "cmdTextSizeChanged" -> {
                // The size is read from the event's sticker, or from the current one, and
                // converted back to stored units. With event number 60, sticker scale 2 and factor
                // 1 the stored size becomes 30. Only a flagged event records an undo step, so live
                // dragging of the size does not add entries.
                var source = event.item as? TextSticker

                if (source == null) {
                    source = (getCachedView(R.id.stickerView) as StickerView).currentSticker as? TextSticker
                }

                if (source != null) {
                    val size = event.number / source.scale()
                    val factor = scaleFactorForHeight * size
                    selectedElement?.textSettings?.let {
                        it.textSize = factor
                    }
                    source.settings.textSize = factor
                    source.refreshLayout()

                    if (event.flag == true) {
                        recordStickerUpdate(source)
                    }
                    (getCachedView(R.id.stickerView) as StickerView).invalidate()
                }
            }

            "cmdBrandKitElementSelected" -> {
                // Brand-kit items are handled only when sent from an editor context: text as a
                // text sticker, logos and icons as elements (imageType 2 through the SVG
                // question), images as image stickers.
                val context = event.extra as? BrandKitContext
                if (context != null && context.isEditor) {
                    if (lastTitle == null)
                        hideEditorAction()

                    when (val element = event.item) {
                        is BrandKitText -> {
                            val text = TextSticker(element.settings, element.text!!, element.taggedText)

                            val font = text.settings.font

                            Fonts.loadTypeface(this, font.familyName, font.key) { tf ->
                                text.paint.typeface = tf
                                text.refreshLayout()

                                (getCachedView(R.id.stickerView) as StickerView).addSticker(text)

                                text.refreshLayout()
                                (getCachedView(R.id.stickerView) as StickerView).invalidate()
                            }
                        }

                        is BrandKitLogo, is BrandKitIcon -> {
                            val asset = element as BrandKitAsset
                            val media = asset.media()
                            if (asset.imageType == 2)
                                addOrReplaceSvgStickerWithConfirmation(media)
                            else
                                addOrReplaceDrawableSticker(media, DrawableSticker.Type.ELEMENT)
                        }

                        is BrandKitImage -> {
                            addOrReplaceDrawableSticker(element.media(), DrawableSticker.Type.IMAGE)
                        }
                    }
                }
            }

            "cmdTextSizeScaleChanged" -> {
                // Selecting the sticker again refreshes the text-size picker when that picker is
                // the open editor action.
                if (editorActionView?.tag == R.layout.editor_text_size_picker) {
                    (getCachedView(R.id.stickerView) as StickerView).currentSticker?.let {
                        onStickerElementSelected(it)
                    }
                }
            }

            "cmdFontSelected" -> {
                // The font is stored on the element at once, but the undo step is recorded only
                // after the typeface is applied to the sticker.
                if (selectedElement != null && event.item is FontSettings) {
                    val context = event.extra as? BrandKitContext
                    if (context != null && context.isEditor) {
                        val source = (getCachedView(R.id.stickerView) as StickerView).currentSticker as? TextSticker

                        if (source != null) {
                            val font = event.item as FontSettings
                            selectedElement!!.textSettings!!.font = font
                            Fonts.loadTypeface(this, font.familyName, font.key) { tf ->
                                source.paint.typeface = tf
                                source.refreshLayout()

                                recordStickerUpdate(source)
                                (getCachedView(R.id.stickerView) as StickerView).invalidate()
                            }
                            // Runs right away, before the typeface callback.
                            super.onEventMainThread(event)
                        }
                    }
                }
            }

            "cmdProceedUnlicensed" -> finish()

            "cmdTextChanged" -> {
                // Same flow as the size change: live updates redraw, and only a flagged event
                // records an undo step. A null text becomes an empty string on the sticker.
                var source = event.item as? TextSticker

                if (source == null) {
                    source = (getCachedView(R.id.stickerView) as StickerView).currentSticker as? TextSticker
                }

                if (source != null) {
                    selectedElement?.text = event.text

                    source.text = event.text ?: ""
                    source.refreshLayout()

                    if (event.flag == true) {
                        recordStickerUpdate(source)
                    }
                    (getCachedView(R.id.stickerView) as StickerView).invalidate()
                }
            }

            "cmdMediaSelected" -> {
                // Only image and background picks for the editor are handled here.
                if (event.pickingFlow == MediaPickingFlow.EDITOR_IMAGE || event.pickingFlow == MediaPickingFlow.EDITOR_BACKGROUND) {
                    if (lastTitle == null)
                        hideEditorAction()

                    setAppBarExpanded(true)
                    // A JSON round trip yields a separate Media, so later changes to it (its url
                    // or svgString) leave the event's object alone.
                    val media = event.media!!.toJsonString().fromJson(object : TypeToken<Media>() {})!!
                    // Anything marked or named as SVG goes through the colour-editing
                    // confirmation. Everything else is added as an element or an image, depending
                    // on event.flag.
                    if (media.confirmedExtension != "svg" && media.url?.endsWith(".svg", true) != true)
                        addOrReplaceDrawableSticker(media, if (event.flag == true) DrawableSticker.Type.ELEMENT else DrawableSticker.Type.IMAGE)
                    else
                        addOrReplaceSvgStickerWithConfirmation(media)
                }
            }

            else -> super.onEventMainThread(event)
        }
    }

    /**
     * A tap starts a new selection with just this sticker.
     */
    final override fun onStickerTapped(sticker: Sticker) {
        selectElements(mutableListOf(createSelectableElement(sticker)), true)
    }

    final override fun onStickerElementSelected(sticker: Sticker) {
        selectElement(createSelectableElement(sticker))
    }

    /**
     * Built by StickerElements.toSelectableElement from the sticker, with this activity and the
     * shared selectableElements list.
     */
    fun createSelectableElement(sticker: Sticker): EditorElement =
        StickerElements.toSelectableElement(sticker, this, selectableElements)

    /** The element that stands for this sticker when it is selected ([createSelectableElement]) */
    fun Sticker.toSelectableElement(): EditorElement = createSelectableElement(this)

    /**
     * A delete of a sticker that is still loading only cancels its download; any other delete that
     * is not part of an undo is recorded with the sticker's last index.
     */
    final override fun onStickerDeleted(oldIndex: Int, sticker: Sticker, byZ: Boolean, undo: Boolean) {
        if (byZ)
            clearRedoStack()

        if (pendingDownloads.containsKey(sticker.id))
            onDownloadFinished(sticker.id)
        else if (!undo)
            pushAction(StickerActionRecord(createElementForStickerSnapshot(sticker), null, oldIndex, -1))

        selectableElements.removeAll { it.id == sticker.id }
        resetSelection()
    }

    /**
     * Releases a download id. When none are left, the bottom bar is updated, and isLicensed is
     * cleared if no paid sticker remains (counted once per licence id).
     */
    fun onDownloadFinished(id: String) {
        pendingDownloads.remove(id)
        if (pendingDownloads.isEmpty()) {
            updateBottomBar()

            if (isLicensed) {
                // Paid stickers that still need a licence, one per licence
                val shoppingCart = (getCachedView(R.id.stickerView) as StickerView).stickers.asSequence()
                    .map { (it as? DrawableSticker)?.media }
                    .filter { it?.paid == true }
                    .distinctBy { it?.licenseId }
                    .toList()

                if (shoppingCart.isEmpty())
                    isLicensed = false
            }
        }
    }

    override fun onStickerSelected(sticker: Sticker) {
        sticker.recordAction()
    }

    final override fun onNoStickerSelected() {
        resetSelection()
    }

    /**
     * A move stores the same snapshot as old and new with the two indices, which
     * StickerActionRecord replays as a reorder.
     */
    final override fun onStickerDragFinished(oldIndex: Int, newIndex: Int, sticker: Sticker, byZ: Boolean, undo: Boolean) {
        if (byZ)
            clearRedoStack()

        if (!undo) {
            val element = createElementForStickerSnapshot(sticker)
            pushAction(StickerActionRecord(element, element, oldIndex, newIndex))
        }
    }

    /**
     * A copy is recorded as an addition at oldIndex and then selected.
     */
    final override fun onStickerDuplicated(oldIndex: Int, sticker: Sticker, byZ: Boolean, undo: Boolean) {
        if (byZ)
            clearRedoStack()

        if (!undo) {
            pushAction(StickerActionRecord(null, createElementForStickerSnapshot(sticker), -1, oldIndex))
        }
        onStickerElementSelected(sticker)
    }

    /**
     * Handles a CropImage result for the current drawable sticker and the Crop action in items;
     * missing pieces end the handler early.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 203 && resultCode == RESULT_OK) {
            val result = CropImage.getActivityResult(data) ?: return
            var cropRect: Rect? = result.cropRect ?: return
            val sticker = (getCachedView(R.id.stickerView) as StickerView).currentSticker as? DrawableSticker ?: return
            val cropAction = items.firstOrNull { it.type == ElementActionType.Crop } ?: return

            val currentWidth = sticker.media.size.width
            val currentHeight = sticker.media.size.height

            // The crop may have been made on a smaller image than the media. For example media
            // 2000 wide and a crop image 500 wide give ratio 4, so left 100 becomes 400.
            val ratioW = currentWidth / result.wholeImageRect.width()
            val ratioH = currentHeight / result.wholeImageRect.height()

            if (ratioW != 1f || ratioH != 1f) {
                logWarning("Image size has changed since cropping started (probably because user started crop on thumbnail), scaling by $ratioW x $ratioH")
                cropRect!!.set(
                    (cropRect.left * ratioW).roundToInt(),
                    (cropRect.top * ratioH).roundToInt(),
                    (cropRect.right * ratioW).roundToInt(),
                    (cropRect.bottom * ratioH).roundToInt()
                )
            }

            // Snapshot before the crop changes the sticker, so the undo step covers it.
            sticker.recordAction()

            // A crop of the whole image counts as no crop at all and clears it.
            if (cropRect!!.width() == currentWidth.roundToInt() && cropRect.height() == currentHeight.roundToInt()) {
                cropRect = null
            }

            sticker.cropRect = cropRect

            // The Crop action's element mirrors the sticker's crop area; its label is rebuilt and
            // the list scrolls to it.
            if (cropRect != null) {
                if (cropAction.element.cropArea == null)
                    cropAction.element.cropArea = RectF()

                cropAction.element.cropArea!!.set(sticker.cropRect!!)
            } else {
                cropAction.element.cropArea = null
            }

            cropAction.label = cropAction.label(this)

            scrollToAdapterPosition(items.indexOf(cropAction))

            // The undo step is recorded once the sticker has been redrawn with its new crop.
            sticker.invalidate(this) {
                recordStickerUpdate(sticker)
            }
        }
    }

    /**
     * Records the edit, then selects the sticker again so the tools show its new state.
     */
    final override fun onStickerModified(sticker: Sticker) {
        recordStickerUpdate(sticker)

        onStickerElementSelected(sticker)
    }

    /**
     * Leaving for the text editor records a pending text change first, and only if the text
     * differs from the snapshot. The element selection and its text are then cleared.
     */
    override fun onPullOutFragmentChanged(newFrag: ScreenFragment?) {
        if (selectedElement != null) {
            val currentSticker = (getCachedView(R.id.stickerView) as StickerView).currentSticker

            if (currentSticker is TextSticker && newFrag?.screenInfo() == Screen.PULL_OUT_TEXT_EDITOR && currentSticker.text != selectedElement2?.text)
                recordStickerUpdate(currentSticker)

            selectedElement = null

            setElementText("")
        }
    }

    /**
     * Backing map of getCachedView; created on first use and never cleared.
     */
    var viewCache23: HashMap<Int, View?>? = null

    /**
     * Both build elements through StickerElements.toElement and differ only in the flag passed.
     * Recorded edits use this one; delete, drag and duplicate records use the snapshot form.
     */
    fun createElementForSticker(sticker: Sticker): EditorElement = StickerElements.toElement(sticker, this, true)

    fun createElementForStickerSnapshot(sticker: Sticker): EditorElement = StickerElements.toElement(sticker, this, false)

    /**
     * Ratio of the view's height to 1080, times stickerScale; for example a view 2160 high with
     * stickerScale 1.5 gives 3.0.
     */
    val scaleFactorForHeight: Float
        get() = stickerScale * (getCachedView(R.id.stickerView) as FrameLayout).height / 1080f

    final override val width: Int get() = (getCachedView(R.id.stickerView) as FrameLayout).width

    final override val height: Int get() = (getCachedView(R.id.stickerView) as FrameLayout).height

    /**
     * Sets stickerScale before posting, so the posted size is computed with the new factor.
     */
    final override fun onTextSizeScaleChanged(oldSize: Int, newSize: Int) {
        // The scale is the new size relative to the old one; for example 100 to 150 gives 1.5.
        stickerScale = newSize.toFloat() / oldSize

        val sourceSticker = (getCachedView(R.id.stickerView) as StickerView?)?.currentSticker as? TextSticker

        // The posted number is the current text sticker's on-screen size in stored units, which is
        // the inverse of the conversion in "cmdTextSizeChanged"; it is null when no text sticker
        // is selected.
        Event("cmdTextSizeScaleChanged", sourceSticker?.let { it.scale() * it.settings.textSize / scaleFactorForHeight }).post(0L)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window setup runs before the base onCreate.
        prepareWindow()

        super.onCreate(savedInstanceState)

        val toolsContainer = appBarLayout!!.getChildAt(0) as ViewGroup
        // Looked up and cached before the tool container is emptied, then added back after the
        // inflated layers layout.
        val layersView = getCachedView(R.id.layersContainer) as FragmentContainerView

        toolsContainer.removeAllViews()
        toolsContainer.inflate(getLayersLayoutId(), true)
        toolsContainer.addView(layersView)

        (getCachedView(R.id.stickerView) as StickerView).setOnStickerOperationListener(this)
        (getCachedView(R.id.stickerView) as StickerView).configDefault()
    }
}
