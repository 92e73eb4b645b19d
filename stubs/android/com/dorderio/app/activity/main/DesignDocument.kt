// Stand-in for the web editor page's script API (the editor's web page and its renderer are not part of this
// build): the design editor's tools act on this document when no web page answers them.
package com.dorderio.app.activity.main

import o.ScriptHost
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.max

/**
 * The page of a design open in the editor, as the app's side of the editor keeps it: the page's
 * content as the server stores it (`background`, `elements`, each element with `id`, `type` and
 * `x`, `y`, `width`, `height` as fractions of the page), the selection and the page's undo history.
 *
 * It answers the editor's script API ([ScriptHost]) when the web editor page isn't there to
 * answer it: element calls (`design.get/add/set`, `editor.call('select'|'delete'|…)`,
 * `history.call(…)`) change the content here; page and project calls (`editor.call('page', …)`,
 * `project.call('design', …)`, `design.set('template', …)`, saving) go to the [Host].
 */
class DesignDocument(private val host: Host) : ScriptHost {

    /** What the document needs from the editor around it. */
    interface Host {
        /** An event of the editor (`design.elements.selected`, `editor.history.changed` …) for its listeners. */
        fun onEditorEvent(name: String, json: JSONObject, array: JSONArray)

        /** The restrictions of the design (the template's permissions). */
        fun editorRestrictions(): JSONObject

        /** The 1-based number of the page shown. */
        fun editorCurrentPage(): Int

        /** `project.call('design', <action>, <params>)`: add, delete, duplicate or reorder pages. */
        fun onProjectCall(action: String, params: JSONObject)

        /** `editor.call('page', 'move_to', <params>)`: shows another page. */
        fun onMoveToPage(params: JSONObject)

        /** `design.set('template', <params>)`: fills the page from a template. */
        fun onSetTemplate(params: JSONObject)

        /** `editor.call('save')`: stores the page on the server. */
        fun onSaveRequested()

        /** `printing.call(<action>, <params>)`: a step of the print check. */
        fun onPrintingCall(action: String, params: JSONObject)
    }

    /** The id of the page (design) shown; 0 before one is loaded. */
    var pageId = 0L
        private set

    /** The page size, in page pixels. */
    var width = 1080.0
        private set
    var height = 1080.0
        private set
    var unit = "px"
        private set

    /** The page content in the server's form. */
    var content = JSONObject()
        private set

    /** The ids of the selected elements. */
    val selection = mutableListOf<String>()

    /** The color of the work area around the page. */
    var workAreaColor: String? = null
        private set

    private val history = mutableListOf<String>()
    private var version = -1
    private var nextId = 1

    /** Whether the content changed since it was last loaded or stored. */
    var changed = false

    /** The elements of the page, in drawing order (the last one on top). */
    val elements: JSONArray
        get() = content.optJSONArray("elements") ?: JSONArray().also { content.put("elements", it) }

    /** The current history version, -1 before a page is loaded. */
    val currentVersion: Int get() = version

    val canUndo: Boolean get() = version > 0

    val canRedo: Boolean get() = version in 0 until history.lastIndex

    /**
     * Shows the page [id] of [pageWidth]×[pageHeight] [pageUnit] with its stored [pageContent]:
     * elements without an id get one, the history starts again at version 0.
     */
    fun load(id: Long, pageWidth: Double, pageHeight: Double, pageUnit: String, pageContent: JSONObject?) {
        pageId = id
        width = pageWidth.takeIf { it > 0 } ?: 1080.0
        height = pageHeight.takeIf { it > 0 } ?: 1080.0
        unit = pageUnit
        content = JSONObject((pageContent ?: JSONObject()).toString())
        if (!content.has("elements")) content.put("elements", JSONArray())
        nextId = 1
        forEachElement { it.optString("id").takeIf { id -> id.startsWith("e") }?.drop(1)?.toIntOrNull()?.let { n -> nextId = max(nextId, n + 1) } }
        forEachElement { if (it.optString("id").isEmpty()) it.put("id", newId()) }
        selection.clear()
        history.clear()
        history += content.toString()
        version = 0
        changed = false
        emitSelection(false)
    }

    /** The history as the editor reports it: `{"current": n, "history": {"n": {"parent": n-1, "children": [n+1]}}}`. */
    fun historyJson(): JSONObject {
        val versions = JSONObject()
        history.indices.forEach { i ->
            versions.put(i.toString(), JSONObject().apply {
                if (i > 0) put("parent", i - 1)
                put("children", JSONArray().apply { if (i < history.lastIndex) put(i + 1) })
            })
        }
        return JSONObject().put("current", version).put("history", versions)
    }

    override fun evaluate(script: String): String {
        var result: Any? = null
        for ((module, method, args) in parseCalls(script))
            result = call(module, method, args)
        return when (result) {
            null, Unit -> "null"
            is String -> JSONObject.quote(result)
            else -> result.toString()
        }
    }

    /** Runs one call of the script API and returns its result (a String, JSONObject, JSONArray, number, Boolean or null). */
    fun call(module: String, method: String, args: JSONArray): Any? = when (module) {
        "editor" -> if (method == "trigger") editorCall(args.optString(0), JSONArray()) else editorCall(args.optString(0), args.rest())
        "design" -> designCall(method, args)
        "project" -> {
            host.onProjectCall(args.optString(1, args.optString(0)), args.optJSONObject(2) ?: args.optJSONObject(1) ?: JSONObject())
            true
        }
        "history" -> historyCall(args.optString(0), args.rest())
        "printing" -> {
            val params = args.optJSONObject(1) ?: JSONObject()
            if (args.optString(0) == "replace_image") params.optString("id").takeIf { it.isNotEmpty() }?.let { select(listOf(it)) }
            host.onPrintingCall(args.optString(0), params)
            true
        }
        "animation" -> {
            val properties = args.optJSONObject(2) ?: args.optJSONObject(1)
            if (properties != null) {
                content.put("animation", JSONObject(properties.toString()))
                commit()
            }
            true
        }
        else -> throw IllegalArgumentException("Unknown editor module $module")
    }

    private fun editorCall(action: String, args: JSONArray): Any? = when (action) {
        "select" -> {
            val ids = args.optJSONArray(0)?.let { ids -> (0 until ids.length()).map { ids.optString(it) } } ?: listOfNotNull(args.optString(0).ifEmpty { null })
            select(ids.map { if (it == "rect-background") "background" else it })
            true
        }
        "deselect_all" -> {
            select(emptyList())
            true
        }
        "delete" -> {
            delete(selection.toList())
            true
        }
        "duplicate" -> duplicate(selection.toList())
        "explode", "ungroup" -> {
            explode(selection.toList())
            true
        }
        "group" -> group(selection.toList())
        "undo" -> undo()
        "redo" -> redo()
        "save" -> {
            host.onSaveRequested()
            true
        }
        "zoom" -> true
        "page" -> {
            if (args.optString(0) == "move_to") host.onMoveToPage(args.optJSONObject(1) ?: JSONObject())
            true
        }
        "order" -> {
            reorder(args.optString(0), args.optString(1).ifEmpty { null }?.let { listOf(it) } ?: selection.toList())
            true
        }
        "align" -> {
            align(args.optJSONObject(0) ?: JSONObject())
            true
        }
        "set_workarea_background_color" -> {
            workAreaColor = args.optJSONObject(0)?.optString("color")
            true
        }
        "get_restrictions" -> host.editorRestrictions()
        "get_current_page" -> host.editorCurrentPage()
        "get_current_design_id" -> pageId
        "get_layers" -> layers()
        "get_colors" -> colors()
        else -> {
            // An element id first and a command second, as `sendCommand(id, "delete")` sends it
            when (args.optString(0)) {
                "delete" -> delete(listOf(action))
                "select" -> select(listOf(action))
                "duplicate" -> duplicate(listOf(action))
                else -> throw IllegalArgumentException("Unknown editor action $action")
            }
            true
        }
    }

    private fun designCall(method: String, args: JSONArray): Any? = when (method) {
        "get" -> {
            val id = args.optString(0)
            when {
                id.isEmpty() || id == "all" -> layers()
                id == "page" -> JSONObject(content.toString())
                else -> describe(id) ?: throw NoSuchElementException("No element $id")
            }
        }
        "getAll", "layers" -> layers()
        "add" -> add(args.optString(0), args.optJSONObject(1) ?: JSONObject())
        "set" -> {
            val target = args.optString(0)
            val params = args.optJSONObject(1) ?: JSONObject()
            when (target) {
                "template" -> host.onSetTemplate(params)
                "background" -> setBackground(params)
                else -> set(target, params)
            }
            true
        }
        "call" -> when (args.optString(0)) {
            "getAsJson" -> JSONObject(content.toString())
            else -> throw IllegalArgumentException("Unknown design action ${args.optString(0)}")
        }
        else -> throw IllegalArgumentException("Unknown design method $method")
    }

    private fun historyCall(action: String, args: JSONArray): Any? = when (action) {
        "get" -> historyJson()
        "compare" -> version
        "restore" -> {
            restore(args.optString(0))
            version
        }
        "undo" -> undo()
        "redo" -> redo()
        else -> throw IllegalArgumentException("Unknown history action $action")
    }

    /** The element [id] as the editor describes it (see EditorElement), or null when there is none. */
    fun describe(id: String): JSONObject? {
        if (id == "background")
            return JSONObject().put("id", "background").put("type", "background")
                .put("fill", content.optString("background", "#FFFFFF"))
                .apply { content.optString("background_image").takeIf { it.isNotEmpty() }?.let { put("url", it) } }
        return find(id)?.let { describe(it) }
    }

    private fun describe(element: JSONObject): JSONObject {
        val x = element.optDouble("x", 0.0)
        val y = element.optDouble("y", 0.0)
        val w = element.optDouble("width", 1.0)
        val h = element.optDouble("height", 1.0)
        val type = element.optString("type")
        return JSONObject().apply {
            put("id", element.optString("id"))
            put("type", editorType(type))
            element.optString("parent").takeIf { it.isNotEmpty() }?.let { put("parent", it) }
            put("x", x).put("y", y)
            put("size", JSONObject().put("width", w * width).put("height", h * height))
            put("bounds", JSONObject().put("left", x * width).put("top", y * height).put("right", (x + w) * width).put("bottom", (y + h) * height))
            put("opacity", element.optDouble("opacity", 1.0))
            put("rotation", element.optDouble("rotation", 0.0))
            put("locked", element.optBoolean("locked"))
            put("flipX", element.optBoolean("flip_x"))
            put("flipY", element.optBoolean("flip_y"))
            if (type == "text") {
                put("text", element.optString("text"))
                put("textColor", element.optString("color", "#000000"))
                put("font", JSONObject()
                    .put("family", element.optString("font_family", "Nunito"))
                    .put("variant", element.optString("font_variant", "Regular"))
                    .put("size", element.optDouble("font_size", 0.05) * height)
                    .put("bold", element.optBoolean("bold"))
                    .put("italic", element.optBoolean("italic"))
                    .put("underline", element.optBoolean("underline"))
                    .put("uppercase", element.optBoolean("uppercase"))
                    .put("letterSpacing", element.optDouble("letter_spacing", 0.0))
                    .put("lineSpacing", element.optDouble("line_spacing", 1.0))
                    .put("align", element.optString("align", "left")))
            }
            element.optString("fill").takeIf { it.isNotEmpty() }?.let { put("fill", it) }
            element.optString("stroke").takeIf { it.isNotEmpty() }?.let { put("stroke", it) }
            if (element.has("stroke_width")) put("strokeWidth", element.optDouble("stroke_width") * width)
            element.optString("url").takeIf { it.isNotEmpty() }?.let { put("url", it).put("thumb", element.optString("thumb", it)) }
            element.optString("path").takeIf { it.isNotEmpty() }?.let { put("svgPath", it) }
            put("isVector", type == "sticker" || type == "vector" || type == "shape" || element.optString("url").endsWith(".svg", true))
            element.optJSONArray("elements")?.let { children ->
                put("elements", JSONArray().apply { for (i in 0 until children.length()) children.optJSONObject(i)?.let { put(describe(it)) } })
            }
            element.optString("license_id").takeIf { it.isNotEmpty() }?.let { put("licenseId", it) }
        }
    }

    /** Every element of the page as the editor describes it, the background first. */
    fun layers(): JSONArray = JSONArray().apply {
        put(describe("background"))
        for (i in 0 until elements.length()) elements.optJSONObject(i)?.let { put(describe(it)) }
    }

    /** The colors the page uses, as `#RRGGBB` texts. */
    fun colors(): JSONArray {
        val colors = linkedSetOf<String>()
        content.optString("background").takeIf { it.startsWith("#") }?.let { colors += it.uppercase() }
        forEachElement { element ->
            listOf("fill", "stroke", "color").mapNotNull { element.optString(it).takeIf { c -> c.startsWith("#") } }.forEach { colors += it.uppercase() }
        }
        return JSONArray(colors.toList())
    }

    /**
     * Adds an element of [type] (`text`, `image`, `vector`, `sticker`, `shape`, `logo`, `icon`) made
     * from [params]: its `size` and `position` (page pixels) or `x`, `y`, `width`, `height`
     * (fractions), its source (`source.url`, `source.base_64`, `src`, `thumb_src`) and look. Selects
     * it and returns its id.
     */
    fun add(type: String, params: JSONObject): String {
        val element = JSONObject().put("id", newId()).put("type", serverType(type))
        if (type == "text" && !params.has("text")) element.put("text", "Text")
        if (element.optString("type") == "shape" && !params.has("fill") && !params.has("color")) element.put("fill", "#9E9E9E")
        val size = params.optJSONObject("size")
        val position = params.optJSONObject("position")
        element.put("width", size?.optDouble("width")?.takeIf { !it.isNaN() }?.div(width) ?: params.optDouble("width", 0.5))
        element.put("height", size?.optDouble("height")?.takeIf { !it.isNaN() }?.div(height) ?: params.optDouble("height", if (type == "text") 0.1 else 0.5))
        element.put("x", position?.optDouble("x")?.takeIf { !it.isNaN() }?.div(width) ?: params.optDouble("x", (1 - element.optDouble("width")) / 2))
        element.put("y", position?.optDouble("y")?.takeIf { !it.isNaN() }?.div(height) ?: params.optDouble("y", (1 - element.optDouble("height")) / 2))
        apply(element, params)
        elements.put(element)
        commit()
        val id = element.getString("id")
        host.onEditorEvent("design.$type.create.content", JSONObject().put("id", id), JSONArray())
        select(listOf(id))
        return id
    }

    /** Changes the element [id] as [params] say (see [add]); unknown ids fail. */
    fun set(id: String, params: JSONObject) {
        val element = find(id) ?: throw NoSuchElementException("No element $id")
        apply(element, params)
        commit()
        host.onEditorEvent("design.element.changed", JSONObject().put("id", id), JSONArray())
    }

    private fun setBackground(params: JSONObject) {
        params.optString("color").takeIf { it.isNotEmpty() }?.let {
            if (it == "none") content.remove("background") else content.put("background", it)
        }
        imageOf(params)?.let { content.put("background_image", it) }
        if (params.optBoolean("remove_image")) content.remove("background_image")
        commit()
        host.onEditorEvent("design.background.changed", JSONObject().put("id", "background"), JSONArray())
    }

    /** Selects the elements [ids] (the background by `background`), ignoring ids that aren't on the page. */
    fun select(ids: List<String>) {
        selection.clear()
        selection += ids.filter { it == "background" || find(it) != null }.distinct()
        emitSelection(false)
    }

    /** Deletes the elements [ids]; deleting `background` clears the background image and color. */
    fun delete(ids: List<String>) {
        if (ids.isEmpty()) return
        ids.forEach { id ->
            if (id == "background") {
                content.remove("background_image")
                content.put("background", "#FFFFFF")
            } else removeElement(id)
        }
        selection.removeAll(ids)
        commit()
        emitSelection(false)
    }

    /** Copies the elements [ids] a little lower and to the right, selects the copies and returns their ids. */
    fun duplicate(ids: List<String>): JSONArray {
        val copies = JSONArray()
        ids.mapNotNull { find(it) }.forEach { original ->
            val copy = JSONObject(original.toString()).put("id", newId())
            copy.put("x", original.optDouble("x", 0.0) + 0.02).put("y", original.optDouble("y", 0.0) + 0.02)
            copy.optJSONArray("elements")?.let { children -> for (i in 0 until children.length()) children.optJSONObject(i)?.put("id", newId()) }
            elements.put(copy)
            copies.put(copy.getString("id"))
        }
        if (copies.length() > 0) {
            commit()
            select((0 until copies.length()).map { copies.getString(it) })
        }
        return copies
    }

    /** Puts the elements [ids] together in a new group, which is selected; returns its id. */
    fun group(ids: List<String>): String? {
        val members = ids.mapNotNull { find(it) }.filter { it.optString("parent").isEmpty() }
        if (members.size < 2) return null
        val left = members.minOf { it.optDouble("x", 0.0) }
        val top = members.minOf { it.optDouble("y", 0.0) }
        val right = members.maxOf { it.optDouble("x", 0.0) + it.optDouble("width", 0.0) }
        val bottom = members.maxOf { it.optDouble("y", 0.0) + it.optDouble("height", 0.0) }
        val group = JSONObject().put("id", newId()).put("type", "group")
            .put("x", left).put("y", top).put("width", right - left).put("height", bottom - top)
        group.put("elements", JSONArray().apply { members.forEach { put(JSONObject(it.toString()).put("parent", group.getString("id"))) } })
        val index = indexOf(members.last().getString("id"))
        members.forEach { removeElement(it.getString("id")) }
        insert(minOf(index, elements.length()), group)
        commit()
        select(listOf(group.getString("id")))
        return group.getString("id")
    }

    /** Takes the elements of the groups [ids] out of them, in the groups' place. */
    fun explode(ids: List<String>) {
        val freed = mutableListOf<String>()
        ids.mapNotNull { find(it) }.filter { it.optString("type") == "group" }.forEach { group ->
            val index = indexOf(group.getString("id"))
            val children = group.optJSONArray("elements") ?: JSONArray()
            removeElement(group.getString("id"))
            for (i in children.length() - 1 downTo 0) children.optJSONObject(i)?.let {
                it.remove("parent")
                insert(index, it)
                freed += it.getString("id")
            }
        }
        if (freed.isNotEmpty()) {
            commit()
            select(freed)
        }
    }

    /** Moves the elements [ids] `front`, `back`, `forward` or `backward` in the drawing order. */
    fun reorder(direction: String, ids: List<String>) {
        var moved = false
        ids.forEach { id ->
            val index = indexOf(id)
            if (index < 0) return@forEach
            val element = elements.getJSONObject(index)
            val target = when (direction) {
                "front", "top" -> elements.length() - 1
                "back", "bottom" -> 0
                "forward" -> minOf(index + 1, elements.length() - 1)
                "backward" -> max(index - 1, 0)
                else -> throw IllegalArgumentException("Unknown order $direction")
            }
            if (target != index) {
                removeElement(id)
                insert(target, element)
                moved = true
            }
        }
        if (moved) commit()
    }

    /**
     * Aligns the selection (`alignment`: left, center, right, top, middle, bottom) to the page or,
     * with `relative_to` `selection`, to the selection's bounds.
     */
    fun align(params: JSONObject) {
        val targets = selection.mapNotNull { find(it) }
        if (targets.isEmpty()) return
        val toSelection = params.optString("relative_to") == "selection" && targets.size > 1
        val left = if (toSelection) targets.minOf { it.optDouble("x", 0.0) } else 0.0
        val top = if (toSelection) targets.minOf { it.optDouble("y", 0.0) } else 0.0
        val right = if (toSelection) targets.maxOf { it.optDouble("x", 0.0) + it.optDouble("width", 0.0) } else 1.0
        val bottom = if (toSelection) targets.maxOf { it.optDouble("y", 0.0) + it.optDouble("height", 0.0) } else 1.0
        targets.forEach {
            val w = it.optDouble("width", 0.0)
            val h = it.optDouble("height", 0.0)
            when (params.optString("alignment")) {
                "left" -> it.put("x", left)
                "center" -> it.put("x", (left + right - w) / 2)
                "right" -> it.put("x", right - w)
                "top" -> it.put("y", top)
                "middle" -> it.put("y", (top + bottom - h) / 2)
                "bottom" -> it.put("y", bottom - h)
                else -> throw IllegalArgumentException("Unknown alignment ${params.optString("alignment")}")
            }
        }
        commit()
    }

    /** Goes back one history version; false when there is none. */
    fun undo(): Boolean {
        if (!canUndo) return false
        showVersion(version - 1)
        return true
    }

    /** Goes forward one history version; false when there is none. */
    fun redo(): Boolean {
        if (!canRedo) return false
        showVersion(version + 1)
        return true
    }

    /** Replaces the content with a stored version of it ([snapshot], the content's JSON text), as a new change. */
    fun restore(snapshot: String) {
        val restored = JSONObject(snapshot.trim().removeSurrounding("\"").replace("\\\"", "\""))
        content = restored
        if (!content.has("elements")) content.put("elements", JSONArray())
        selection.clear()
        commit("editor.history.restored")
        emitSelection(false)
    }

    private fun showVersion(target: Int) {
        val undone = target < version
        version = target
        content = JSONObject(history[target])
        selection.retainAll { it == "background" || find(it) != null }
        changed = true
        emitHistory(if (undone) "editor.history.undone" else "editor.history.redone")
        emitSelection(false)
    }

    /** Records the content as a new history version (dropping the versions undone before it), reported as [event]. */
    private fun commit(event: String = "editor.history.changed") {
        while (history.lastIndex > version) history.removeAt(history.lastIndex)
        history += content.toString()
        version = history.lastIndex
        changed = true
        emitHistory(event)
    }

    private fun emitHistory(event: String) = host.onEditorEvent(event, historyJson(), JSONArray())

    private fun emitSelection(doubleTapped: Boolean) {
        val described = JSONArray().apply { selection.forEach { id -> describe(id)?.let { put(it) } } }
        host.onEditorEvent(if (doubleTapped) "design.elements.doubleTapped" else "design.elements.selected", JSONObject(), described)
    }

    private fun apply(element: JSONObject, params: JSONObject) {
        val isText = element.optString("type") == "text"
        imageOf(params)?.let { element.put("url", it) }
        params.optString("thumb_src").takeIf { it.isNotEmpty() }?.let { element.put("thumb", it) }
        params.optJSONObject("size")?.takeIf { !params.optBoolean("keep_box_size") || !element.has("width") }?.let { size ->
            size.optDouble("width").takeIf { !it.isNaN() }?.let { element.put("width", it / width) }
            size.optDouble("height").takeIf { !it.isNaN() }?.let { element.put("height", it / height) }
        }
        params.optJSONObject("position")?.let { position ->
            position.optDouble("x").takeIf { !it.isNaN() }?.let { element.put("x", it / width) }
            position.optDouble("y").takeIf { !it.isNaN() }?.let { element.put("y", it / height) }
        }
        listOf("x", "y", "width", "height", "opacity", "rotation").forEach { key -> params.optDouble(key).takeIf { !it.isNaN() }?.let { element.put(key, it) } }
        listOf("locked", "bold", "italic", "underline", "uppercase").forEach { key -> if (params.has(key)) element.put(key, params.optBoolean(key)) }
        if (params.has("flipX")) element.put("flip_x", params.optBoolean("flipX"))
        if (params.has("flipY")) element.put("flip_y", params.optBoolean("flipY"))
        params.optString("text").takeIf { params.has("text") }?.let { element.put("text", it) }
        params.optString("color").takeIf { it.isNotEmpty() }?.let { element.put(if (isText) "color" else "fill", it) }
        params.optString("textColor").takeIf { it.isNotEmpty() }?.let { element.put("color", it) }
        params.optString("fill").takeIf { it.isNotEmpty() }?.let { element.put("fill", it) }
        params.optString("stroke").takeIf { it.isNotEmpty() }?.let { element.put("stroke", it) }
        (params.optDouble("strokeWidth").takeIf { !it.isNaN() } ?: params.optDouble("stroke_width").takeIf { !it.isNaN() })?.let { element.put("stroke_width", it / width) }
        params.optString("path").takeIf { it.isNotEmpty() }?.let { element.put("path", it) }
        params.optString("shape").takeIf { it.isNotEmpty() }?.let { element.put("type", if (it == "ellipse" || it == "circle") "ellipse" else if (it == "rect" || it == "square") "rect" else "shape") }
        params.optString("align").takeIf { it.isNotEmpty() }?.let { element.put("align", it) }
        params.optJSONObject("font")?.let { font ->
            font.optString("family").takeIf { it.isNotEmpty() }?.let { element.put("font_family", it) }
            font.optString("variant").takeIf { it.isNotEmpty() }?.let { element.put("font_variant", it) }
            font.optDouble("size").takeIf { !it.isNaN() }?.let { element.put("font_size", it / height) }
            listOf("bold", "italic", "underline", "uppercase").forEach { key -> if (font.has(key)) element.put(key, font.optBoolean(key)) }
            font.optString("align").takeIf { it.isNotEmpty() }?.let { element.put("align", it) }
        }
        params.optString("font_family").takeIf { it.isNotEmpty() }?.let { element.put("font_family", it) }
        params.optDouble("font_size").takeIf { !it.isNaN() }?.let { element.put("font_size", it / height) }
        params.optJSONObject("spacing")?.let { spacing ->
            spacing.optDouble("letter").takeIf { !it.isNaN() }?.let { element.put("letter_spacing", it) }
            spacing.optDouble("line").takeIf { !it.isNaN() }?.let { element.put("line_spacing", it) }
        }
        (params.optString("license_id").ifEmpty { params.optString("external_id") }).takeIf { it.isNotEmpty() }?.let { element.put("license_id", it) }
    }

    private fun imageOf(params: JSONObject): String? {
        val source = params.optJSONObject("source") ?: params
        source.optString("url").takeIf { it.isNotEmpty() }?.let { return it }
        source.optString("base_64").takeIf { it.isNotEmpty() }?.let { return "data:image/jpeg;base64,$it" }
        params.optString("src").takeIf { it.isNotEmpty() }?.let { return it }
        return params.optString("thumb_src").takeIf { it.isNotEmpty() }
    }

    private fun find(id: String): JSONObject? {
        for (i in 0 until elements.length()) {
            val element = elements.optJSONObject(i) ?: continue
            if (element.optString("id") == id) return element
            element.optJSONArray("elements")?.let { children ->
                for (j in 0 until children.length()) children.optJSONObject(j)?.takeIf { it.optString("id") == id }?.let { return it }
            }
        }
        return null
    }

    private fun indexOf(id: String): Int = (0 until elements.length()).firstOrNull { elements.optJSONObject(it)?.optString("id") == id } ?: -1

    private fun removeElement(id: String) {
        val index = indexOf(id)
        if (index >= 0) {
            elements.remove(index)
            return
        }
        for (i in 0 until elements.length()) elements.optJSONObject(i)?.optJSONArray("elements")?.let { children ->
            (0 until children.length()).firstOrNull { children.optJSONObject(it)?.optString("id") == id }?.let { children.remove(it); return }
        }
    }

    private fun insert(index: Int, element: JSONObject) {
        val list = (0 until elements.length()).map { elements.get(it) }.toMutableList()
        list.add(index.coerceIn(0, list.size), element)
        content.put("elements", JSONArray(list))
    }

    private fun forEachElement(action: (JSONObject) -> Unit) {
        for (i in 0 until elements.length()) elements.optJSONObject(i)?.let { element ->
            action(element)
            element.optJSONArray("elements")?.let { children -> for (j in 0 until children.length()) children.optJSONObject(j)?.let(action) }
        }
    }

    private fun newId(): String {
        var id: String
        do id = "e${nextId++}" while (find(id) != null)
        return id
    }

    private fun JSONArray.rest(): JSONArray = JSONArray().also { rest -> for (i in 1 until length()) rest.put(opt(i)) }

    companion object {
        /** The server's element type for the editor's [type]. */
        fun serverType(type: String): String = when (type) {
            "image", "photo", "imageSticker" -> "image"
            "vector", "sticker", "svgSticker", "elementSticker", "logo", "icon" -> "sticker"
            "shape", "rect", "ellipse" -> if (type == "shape") "shape" else type
            "text", "textSticker" -> "text"
            "group", "element" -> "group"
            "video" -> "video"
            else -> throw IllegalArgumentException("Unknown element type $type")
        }

        /** The editor's type name (see ElementType.inEditor) for the server's [type]. */
        fun editorType(type: String): String = when (type) {
            "text" -> "text"
            "image", "photo" -> "image"
            "rect", "ellipse", "shape" -> "shape"
            "sticker", "vector", "svg" -> "vector"
            "group" -> "element"
            else -> type
        }

        private val CALL = Regex("""AppBridge\.(\w+)\.(\w+)\(""")

        /**
         * The calls of the script API in [script], in order: module, method and the arguments
         * (JavaScript values, read leniently: single quotes and unquoted keys are fine).
         */
        fun parseCalls(script: String): List<Triple<String, String, JSONArray>> {
            val calls = mutableListOf<Triple<String, String, JSONArray>>()
            var match = CALL.find(script)
            while (match != null) {
                val start = match.range.last + 1
                val end = closingParenthesis(script, start)
                val arguments = script.substring(start, end).trim()
                calls += Triple(match.groupValues[1], match.groupValues[2], if (arguments.isEmpty()) JSONArray() else JSONArray("[$arguments]"))
                match = CALL.find(script, end)
            }
            if (calls.isEmpty()) throw IllegalArgumentException("No editor call in $script")
            return calls
        }

        private fun closingParenthesis(script: String, from: Int): Int {
            var depth = 0
            var quote: Char? = null
            var i = from
            while (i < script.length) {
                val c = script[i]
                if (quote != null) {
                    if (c == '\\') i++ else if (c == quote) quote = null
                } else when (c) {
                    '\'', '"' -> quote = c
                    '(', '{', '[' -> depth++
                    ')', '}', ']' -> if (depth == 0) return i else depth--
                }
                i++
            }
            throw IllegalArgumentException("Unbalanced editor call in $script")
        }
    }
}
