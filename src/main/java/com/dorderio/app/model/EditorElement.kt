package com.dorderio.app.model

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import com.google.gson.annotations.SerializedName
import de.greenrobot.event.EventBus
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * An element (layer) of a design in the editor: a text, image, sticker, shape, background, video
 * or group, with its place on the page, its look and the actions the editor offers for it. The web
 * editor describes each element as JSON:
 * `{"id": "e1", "type": "text", "parent": "g1", "opacity": 1, "rotation": 0, "locked": false,
 * "flipX": false, "flipY": false, "x": 0.1, "y": 0.2, "scale": 1, "size": {"width": 200, "height": 50},
 * "bounds": {"left": 0, "top": 0, "right": 200, "bottom": 50}, "crop": {...}, "fill": "#000000",
 * "stroke": "#ffffff", "strokeWidth": 2, "text": "Hello", "textColor": "#000000",
 * "font": {"family": "Nunito", "variant": "Regular", "size": 22, "bold": false, "italic": false,
 * "underline": false, "uppercase": false, "letterSpacing": 0, "lineSpacing": 1, "paragraphSpacing": 0,
 * "align": "left"}, "url": "…", "thumb": "…", "svg": "…", "elements": [...], "shapes": [...],
 * "strokes": [...], "permissions": {...}, "autoplay": false, "mute": false, "loop": false,
 * "controls": false, "fullscreen": false, "moveToNext": false, "emailOnly": false, "editable": true}`.
 */
class EditorElement(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: ElementType
) : Licenseable() {

    @SerializedName("parent") var parentId: String? = null
    @SerializedName("opacity") var opacity: Float = 1f
    /** Degrees clockwise. */
    @SerializedName("rotation") var rotation: Float = 0f
    @SerializedName("scale") var scale: Float = 1f
    @SerializedName("locked") var locked: Boolean = false
    /** The image inside an image box can't be replaced or moved. */
    @SerializedName("image_locked") var imageLocked: Boolean = false
    @SerializedName("flipped_horizontally") var flippedHorizontally: Boolean = false
    @SerializedName("flipped_vertically") var flippedVertically: Boolean = false
    /** The top left corner, as fractions of the page size. */
    @SerializedName("position") var position: PointF? = null
    @SerializedName("size") var size: Size? = null
    /** Where the element is on the page, in page pixels. */
    @SerializedName("bounds") var bounds: RectF? = null
    /** Where the uncropped image is, in page pixels. */
    @SerializedName("original_bounds") var originalBounds: RectF? = null
    /** The visible part of the image, in page pixels. */
    @SerializedName("crop") var cropArea: RectF? = null
    @SerializedName("fill") var fillColor: String? = null
    @SerializedName("stroke") var strokeColor: String? = null
    @SerializedName("stroke_width") var strokeWidth: Float? = null
    @SerializedName("text_color") var textColor: String? = null
    @SerializedName("text") var text: String? = null
    @SerializedName("text_settings") var textSettings: TextSettings? = null
    /** The texts inside a sticker that the user may edit, as elements of type [ElementType.textInsideSticker]. */
    @Transient var stickerTexts: List<EditorElement>? = null
    /** The web editor's description of the element inside the selected sticker. */
    @Transient var innerElementDict: JSONObject? = null
    @SerializedName("svg") var svgString: String? = null
    /** The outline of a shape, as SVG path data. */
    @SerializedName("svg_path") var svgPath: String? = null
    /** The rendered layer image the layers list shows ("failed" or "deleted" when there is none). */
    @SerializedName("layer_url") var layerUrl: String? = null
    @SerializedName("is_vector") var isVector: Boolean = false
    /** A single-color icon whose colors may be replaced without asking. */
    @SerializedName("clean_icon") var cleanIcon: Boolean = false
    /** A text that must hold an e-mail address. */
    @SerializedName("email_only") var isEmailOnly: Boolean = false
    /** Whether the user may change the element (the company's restrictions allow it). */
    @get:JvmName("getEditable")
    @SerializedName("editable") var isEditable: Boolean = true
    /** What the company allows for this element, keyed like the template restrictions. */
    @Transient var permissions: JSONObject? = null
    /** The element as the server listed it (a picker's entry), when it came from a list. */
    @Transient var dict: JSONObject? = null
    @SerializedName("start_time") var startTime: Long = 0L
    @SerializedName("end_time") var endTime: Long = 0L
    @SerializedName("autoplay") var autoPlay: Boolean = false
    @SerializedName("mute") var mute: Boolean = false
    @SerializedName("loop") var loop: Boolean = false
    @SerializedName("controls") var videoControls: Boolean = false
    @SerializedName("fullscreen") var fullscreen: Boolean = false
    @SerializedName("move_to_next") var moveToNext: Boolean = false

    /** The elements of a group or of a multiple selection. */
    @Transient var subElements: List<EditorElement>? = null
    /** The colored parts of a vector, one element per fill color. */
    @Transient var vectorShapes: List<EditorElement>? = null
    /** The outlined parts of a vector, one element per stroke color. */
    @Transient var vectorStrokes: List<EditorElement>? = null
    /** What the editor offers for the element now. */
    @Transient var applicableActions: MutableList<ElementAction> = mutableListOf()
    /** How the cached thumbnail was drawn, and how it looks now. */
    @Transient var thumbState: ThumbState? = null
    @Transient var baseThumbState: ThumbState? = null

    /**
     * Reads the element from the web editor's JSON. The applicable actions are worked out only when
     * [context] is given, limited by [restrictions] (the template's restriction flags).
     */
    constructor(jo: JSONObject, restrictions: JSONObject?, context: Context?, track: Boolean = false) :
        this(jo.optString("id"), elementTypeOf(jo.optString("type"))) {
        parentId = jo.optString("parent").ifEmpty { null }
        opacity = jo.optDouble("opacity", 1.0).toFloat()
        rotation = jo.optDouble("rotation", 0.0).toFloat()
        scale = jo.optDouble("scale", 1.0).toFloat()
        locked = jo.optBoolean("locked")
        imageLocked = jo.optBoolean("imageLocked")
        flippedHorizontally = jo.optBoolean("flipX")
        flippedVertically = jo.optBoolean("flipY")
        if (jo.has("x") || jo.has("y"))
            position = PointF(jo.optDouble("x", 0.0).toFloat(), jo.optDouble("y", 0.0).toFloat())
        jo.optJSONObject("size")?.let { size = Size(it.optDouble("width"), it.optDouble("height")) }
        bounds = jo.optJSONObject("bounds")?.toRect()
        originalBounds = jo.optJSONObject("originalBounds")?.toRect()
        cropArea = jo.optJSONObject("crop")?.toRect()
        fillColor = jo.optString("fill").ifEmpty { null }
        strokeColor = jo.optString("stroke").ifEmpty { null }
        if (jo.has("strokeWidth")) strokeWidth = jo.optDouble("strokeWidth").toFloat()
        textColor = jo.optString("textColor").ifEmpty { null }
        text = if (jo.has("text")) jo.optString("text") else null
        jo.optJSONObject("font")?.let { font ->
            textSettings = TextSettings(
                FontSelection(FontFamily(font.optString("family", DEFAULT_FONT)), font.optString("variant", "Regular"), null, font.optBoolean("isDefault")),
                font.optDouble("size", 22.0).toFloat()
            ).apply {
                bold = font.optBoolean("bold")
                italic = font.optBoolean("italic")
                underlined = font.optBoolean("underline")
                uppercase = font.optBoolean("uppercase")
                letterSpacing = font.optDouble("letterSpacing", 0.0).toFloat()
                lineSpacing = font.optDouble("lineSpacing", 1.0).toFloat()
                paragraphSpacing = font.optDouble("paragraphSpacing", 0.0).toFloat()
                alignment = runCatching { TextSettings.Alignment.valueOf(font.optString("align", "left")) }.getOrDefault(TextSettings.Alignment.unknown)
            }
        }
        stickerTexts = jo.optJSONArray("texts")?.toStickerTexts(restrictions, context)
        innerElementDict = jo.optJSONObject("innerElement")
        url = jo.optString("url").ifEmpty { null }
        thumbUrl = jo.optString("thumb").ifEmpty { null }
        svgString = jo.optString("svg").ifEmpty { null }
        layerUrl = jo.optString("layerUrl").ifEmpty { null }
        isVector = jo.optBoolean("isVector", url?.endsWith(".svg", true) == true)
        cleanIcon = jo.optBoolean("cleanIcon")
        isEmailOnly = jo.optBoolean("emailOnly")
        isEditable = jo.optBoolean("editable", true)
        permissions = jo.optJSONObject("permissions")
        startTime = jo.optLong("startTime")
        endTime = jo.optLong("endTime")
        autoPlay = jo.optBoolean("autoplay")
        mute = jo.optBoolean("mute")
        loop = jo.optBoolean("loop")
        videoControls = jo.optBoolean("controls")
        fullscreen = jo.optBoolean("fullscreen")
        moveToNext = jo.optBoolean("moveToNext")
        licenseId = jo.optString("licenseId").ifEmpty { null }
        subElements = jo.optJSONArray("elements")?.toElements(restrictions, context)
        vectorShapes = jo.optJSONArray("shapes")?.toElements(restrictions, null)
        vectorStrokes = jo.optJSONArray("strokes")?.toElements(restrictions, null)
        this.restrictions = restrictions
        if (context != null)
            applicableActions = actionsFor(context)
    }

    /** Reads an element saved by the app (a video project's stickers). */
    constructor(jo: JSONObject) : this(jo, null, null, false)

    /** The template's restriction flags the element was read with. */
    @Transient private var restrictions: JSONObject? = null

    /** The elements of a group, or none. */
    val children: List<EditorElement> get() = subElements.orEmpty()

    /** A text inside a sticker, which is edited through its sticker. */
    val textInsideStickerFilter: Boolean get() = type == ElementType.textInsideSticker

    /** The cached thumbnail of this element in the layers list. */
    val thumbFile: File get() = thumbFileFor(id)

    /**
     * Whether the company allows [key] (such as "element_deletion") for this element: its own
     * permissions decide first, then the template's restrictions; allowed when neither says.
     */
    fun permitted(key: String): Boolean =
        permissions?.takeIf { it.has(key) }?.optBoolean(key, true)
            ?: restrictions?.takeIf { it.has(key) }?.optBoolean(key, true)
            ?: true

    /** Whether the element can be selected together with others. */
    fun allowMultiSelect(): Boolean =
        type != ElementType.background && type != ElementType.page && type != ElementType.videoPart && type != ElementType.textInsideSticker

    /** The colors the company allows for this element, or null when any color may be used. */
    fun colorOptions(): List<String>? = permissions?.optJSONArray("colors")?.let { stringList(it) }

    /** The images the company allows for this element, or null when any image may be used. */
    fun imageOptions(): List<String>? = permissions?.optJSONArray("images")?.let { stringList(it) }

    /** The texts the company allows for this text element, or null when any text may be typed. */
    fun textOptions(): List<String>? = permissions?.optJSONArray("texts")?.let { stringList(it) }

    /** The same as [isEditable], for callers that ask it as a function. */
    fun isEditable(): Boolean = isEditable

    /** Sets the text's font to [font], keeping its size and style; a text without settings gets them at the default size. */
    fun applyFontSettings(font: FontSelection) {
        textSettings?.let { it.font = font } ?: run { textSettings = TextSettings(font, DEFAULT_FONT_SIZE) }
    }

    /** Makes the text bold when the variant of [font] is bold, and regular otherwise. */
    fun applyFontWeight(font: FontSelection) {
        textSettings?.bold = font.bold
    }

    /** Makes the text italic when the variant of [font] is italic, and upright otherwise. */
    fun applyFontStyle(font: FontSelection) {
        textSettings?.italic = font.italic
    }

    /** The topmost group the element belongs to, found through [elementsById]; the element itself at the top. */
    fun findRoot(elementsById: Map<String, EditorElement>): EditorElement? {
        var current: EditorElement = this
        val seen = mutableSetOf(current.id)
        while (true) {
            val parentId = current.parentId ?: return current
            val parent = elementsById[parentId] ?: return if (current === this) this else current
            if (!seen.add(parent.id)) return current
            current = parent
        }
    }

    /** Works the applicable actions out again, after the element or its restrictions changed. */
    fun updateApplicableActions(context: Context) {
        applicableActions = actionsFor(context)
    }

    /** The element as a photo for the media pickers and the editor. */
    fun media(): Media = Media(if (url?.startsWith("http") == true) Media.typeOnlineUrl else Media.typeLibrary).also { media ->
        media.copyLicenseDataFrom(this)
        media.url = url
        media.thumbUrl = thumbUrl
        media.svgString = svgString
        size?.let { media.size = Size(it.width, it.height) }
        media.flippedHorizontally = flippedHorizontally
        media.flippedVertically = flippedVertically
    }

    private fun actionsFor(context: Context): MutableList<ElementAction> {
        if (locked)
            return if (permitted("element_locking")) mutableListOf(ElementAction(context, ElementActionType.Unlock, this)) else mutableListOf()

        val types = mutableListOf<ElementActionType>()
        when (type) {
            ElementType.text, ElementType.textSticker, ElementType.textInsideSticker ->
                types += listOf(ElementActionType.EditText, ElementActionType.TextFont, ElementActionType.FontSize, ElementActionType.TextColor,
                    ElementActionType.TextStyleAll, ElementActionType.TextAlignmentAll, ElementActionType.SpacingAll, ElementActionType.LetterCaseAll)
            ElementType.image, ElementType.imageSticker ->
                types += listOf(ElementActionType.ReplaceImage, ElementActionType.Crop, ElementActionType.Filters, ElementActionType.FlipAll, ElementActionType.RemoveBackground)
            ElementType.sticker, ElementType.logo, ElementType.icon, ElementType.elementSticker, ElementType.svgSticker ->
                types += listOf(ElementActionType.ReplaceElement, if (vectorShapes.isNullOrEmpty()) ElementActionType.FillColor else ElementActionType.VectorFillColor,
                    ElementActionType.StrokeColor, ElementActionType.FlipAll)
            ElementType.shape -> types += listOf(ElementActionType.FillColor, ElementActionType.StrokeColor, ElementActionType.Stroke)
            ElementType.background -> types += listOf(ElementActionType.FillColor, ElementActionType.ReplaceImage)
            ElementType.video -> types += listOf(ElementActionType.ReplaceVideo, ElementActionType.ViewVideo, ElementActionType.Autoplay, ElementActionType.Mute,
                ElementActionType.Loop, ElementActionType.VideoControls, ElementActionType.Fullscreen, ElementActionType.MoveToNext)
            ElementType.group -> types += ElementActionType.Ungroup
            else -> Unit
        }
        if (type != ElementType.background && type != ElementType.page && type != ElementType.videoPart) {
            types += listOf(ElementActionType.Opacity, ElementActionType.RotateAll, ElementActionType.Alignment, ElementActionType.LayerOrderAll,
                ElementActionType.Duplicate, ElementActionType.Lock, ElementActionType.Delete)
        }

        val blocked = mapOf(
            ElementActionType.Delete to "element_deletion",
            ElementActionType.Duplicate to "element_duplication",
            ElementActionType.Lock to "element_locking",
            ElementActionType.EditText to "text_editing",
            ElementActionType.TextFont to "font_change",
            ElementActionType.TextColor to "color_change",
            ElementActionType.FillColor to "color_change",
            ElementActionType.VectorFillColor to "color_change",
            ElementActionType.StrokeColor to "color_change",
            ElementActionType.ReplaceImage to "image_replacement",
            ElementActionType.ReplaceElement to "element_replacement",
            ElementActionType.LayerOrderAll to "layer_ordering"
        )

        return types.filter { action -> blocked[action]?.let { permitted(it) } ?: true }.mapTo(mutableListOf()) { actionType ->
            ElementAction(context, actionType, this).also { action ->
                subActionsOf(actionType).forEach { action.subActions += ElementAction(context, it, this) }
                if (actionType == ElementActionType.VectorFillColor)
                    vectorShapes?.forEach { shape -> action.subActions += ElementAction(context, ElementActionType.VectorFillColor, this, shape.id) }
            }
        }
    }

    /**
     * The texts of a sticker as elements: an entry is the web editor's text element, or just its
     * text. Each gets the type [ElementType.textInsideSticker], this sticker as parent and, when it
     * has no id, "<sticker id>_<index>".
     */
    private fun JSONArray.toStickerTexts(restrictions: JSONObject?, context: Context?): List<EditorElement> =
        (0 until length()).mapNotNull { index ->
            val entry = opt(index)
            val jo = when (entry) {
                is JSONObject -> JSONObject(entry.toString())
                is String -> JSONObject().put("text", entry)
                else -> return@mapNotNull null
            }
            if (jo.optString("id").isEmpty()) jo.put("id", "${id}_$index")
            EditorElement(jo.put("type", ElementType.textInsideSticker.name).put("parent", id), restrictions, context, false)
        }

    private fun JSONArray.toElements(restrictions: JSONObject?, context: Context?): List<EditorElement> =
        (0 until length()).mapNotNull { optJSONObject(it) }.map { EditorElement(it, restrictions, context, false).also { child -> child.parentId = child.parentId ?: id } }

    override fun equals(other: Any?) = other is EditorElement && other.id == id && other.type == type

    override fun hashCode() = 31 * id.hashCode() + type.hashCode()

    override fun toString() = "EditorElement($type $id)"

    /**
     * An element as the web editor lists the layers of a page: its id, type and parent, before its
     * details are loaded.
     */
    class Source(
        @SerializedName("id") val id: String = "",
        @SerializedName("type") val type: String = "",
        @SerializedName("parent") val parent: String? = null,
        /** The picture a picker shows for this option */
        @SerializedName("thumb_src") val thumbUrl: String = ""
    )

    companion object {
        const val DEFAULT_FONT = "Nunito"
        /** The text size of a text that has none yet, as the web editor's default. */
        const val DEFAULT_FONT_SIZE = 22f

        /** The elements last reported selected in the editor ("cmdEditorElementsSelected"). */
        private val selected = mutableListOf<EditorElement>()

        /** Keeps [selection] up to date; registered with the event bus when the class is first used. */
        object SelectionTracker {
            /** Called by the event bus for every event posted. */
            fun onEvent(event: Event) {
                if (event.command == "cmdEditorElementsSelected")
                    synchronized(selected) {
                        selected.clear()
                        (event.data as? Collection<*>)?.filterIsInstanceTo(selected)
                    }
            }
        }

        init {
            runCatching { EventBus.getDefault().register(SelectionTracker) }
        }

        /** The elements selected in the editor now (the last selection it reported); empty when none. */
        fun selection(): MutableList<EditorElement> = synchronized(selected) { selected.toMutableList() }

        /** The type for the web editor's type name ("text", "vector", "image"…). */
        fun elementTypeOf(name: String): ElementType =
            ElementType.values().firstOrNull { it.name == name }
                ?: ElementType.values().firstOrNull { it.inEditor == name && !it.isNativeSticker }
                ?: ElementType.values().firstOrNull { it.inConfig == name && !it.isNativeSticker }
                ?: ElementType.unknown

        /** The strings of a JSON array; entries that aren't strings are skipped. */
        fun stringList(array: JSONArray): List<String> = (0 until array.length()).mapNotNull { array.opt(it) as? String }

        /** Where the layers list keeps element thumbnails. */
        fun thumbsFolder(): File = File(System.getProperty("java.io.tmpdir"), "layerThumbs").apply { mkdirs() }

        fun thumbFileFor(id: String): File = File(thumbsFolder(), "$id.png")

        private fun subActionsOf(type: ElementActionType): List<ElementActionType> = when (type) {
            ElementActionType.TextStyleAll -> listOf(ElementActionType.Bold, ElementActionType.Italic, ElementActionType.Underline)
            ElementActionType.TextAlignmentAll -> listOf(ElementActionType.JustifyLeft, ElementActionType.JustifyCenter, ElementActionType.JustifyRight, ElementActionType.JustifyFull)
            ElementActionType.SpacingAll -> listOf(ElementActionType.LineSpacing, ElementActionType.LetterSpacing)
            ElementActionType.LetterCaseAll -> listOf(ElementActionType.UpperCase, ElementActionType.LowerCase)
            ElementActionType.FlipAll -> listOf(ElementActionType.FlipHorizontal, ElementActionType.FlipVertical)
            ElementActionType.RotateAll -> listOf(ElementActionType.RotateLeft, ElementActionType.RotateRight, ElementActionType.RotateClear)
            ElementActionType.LayerOrderAll -> listOf(ElementActionType.BringToFront, ElementActionType.SendToBack, ElementActionType.SendToTop, ElementActionType.SendToBottom)
            else -> emptyList()
        }

        private fun JSONObject.toRect() = RectF(
            optDouble("left", 0.0).toFloat(), optDouble("top", 0.0).toFloat(),
            optDouble("right", 0.0).toFloat(), optDouble("bottom", 0.0).toFloat()
        )
    }
}
