package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitFont
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontFamily
import com.dorderio.app.model.FontFamily2
import com.dorderio.app.model.getFonts
import com.dorderio.app.model.setFontFamilies
import com.dorderio.app.model.setFonts
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.flyers.R
import common.defaultPrefs
import logging.logError
import okhttp3.Request
import org.json.JSONArray
import resources.appContext
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The fonts of the app: the stock fonts (the Google Fonts catalog), the typefaces of any font
 * family (fetched once, kept in the cache folder and in memory), and adding fonts to a brand kit
 * and taking them out of it.
 *
 * Typefaces load off the main thread and reach their callbacks on it. The requests a screen makes
 * are dropped (their callbacks don't run) when it calls [quitRequestThread] as it pauses.
 */
object Fonts {
    /** The address of the Google Fonts catalog (reached through the app's host mapping, see ConfigLoader). */
    private const val GOOGLE_FONTS_HOST = "https://www.googleapis.com/"

    /** The catalog of the Google Fonts Developer API, by family name. */
    private const val GOOGLE_FONTS_ENDPOINT = "webfonts/v1/webfonts?sort=alpha"

    /** The preference keeping the script the stock fonts are filtered by. */
    private const val FONT_LANGUAGE_KEY = "prefsKeyFontLanguage"

    /** The script filter that shows every font. */
    private const val ALL = "ALL"

    /** The folder of the cache where font files are kept. */
    private const val FONT_FOLDER = "fonts"

    /** The families of the Google Fonts catalog; empty until fetched (see [fetchGoogle]). */
    @get:JvmName("googleFontList")
    val googleFonts: MutableList<FontFamily2> = CopyOnWriteArrayList()

    /** The families of the Google Fonts catalog; see [googleFonts]. */
    fun getGoogleFonts(): List<FontFamily2> = googleFonts

    /** The catalog's families, each followed by its variants, which the font search goes through; built on the first search. */
    val fonts: MutableList<FontFamily2> = CopyOnWriteArrayList()

    /** The stock font families the editor offers; empty until fetched (see [fetchFonts]). */
    @get:JvmName("fontFamilyList")
    @set:JvmName("setFontFamilyList")
    var fontFamilies: List<FontFamily> = emptyList()

    /** The stock font families; see [fontFamilies]. */
    fun getFontFamilies(): List<FontFamily> = fontFamilies

    /** The stock font families of the chosen script (see [fontLanguage]). */
    fun families(): List<FontFamily> = fontLanguage.let { language ->
        if (language == ALL) fontFamilies else fontFamilies.filter { it !is FontFamily2 || language in it.subsets }
    }

    /** The families whose fonts the device has a copy of, or can fetch: the catalog's. */
    fun localFonts(): List<FontFamily2> = googleFonts

    /** The script ("latin", "cyrillic" …) the stock fonts are filtered by, "ALL" for none. */
    var fontLanguage: String
        get() = defaultPrefs().getString(FONT_LANGUAGE_KEY, ALL) ?: ALL
        set(value) {
            defaultPrefs().edit().putString(FONT_LANGUAGE_KEY, value).apply()
        }

    /** The script the stock fonts are filtered by; see [fontLanguage]. */
    fun language(): String = fontLanguage

    /** How a script of the catalog is shown: "latin-ext" as "Latin Extended". */
    fun getSubsetLabel(subset: String): String =
        if (subset == ALL) "All"
        else subset.split('-').joinToString(" ") { part ->
            if (part == "ext") "Extended" else part.replaceFirstChar { it.uppercaseChar() }
        }

    /** How a script of the catalog is shown; see [getSubsetLabel]. */
    fun languageName(subset: String): String = getSubsetLabel(subset)

    // region Catalog

    /**
     * Fetches the Google Fonts catalog into [googleFonts] (the font search list is rebuilt on the
     * next search) and tells [callback] whether that worked.
     */
    fun fetchGoogle(context: Context?, callback: ((Boolean) -> Unit)?) {
        FirestarterK<JSONObject>(context, GOOGLE_FONTS_ENDPOINT, env = GOOGLE_FONTS_HOST, noAuth = true) { response ->
            val items = response.data?.optJSONArray("items")

            if (items == null) {
                callback?.invoke(false)
                return@FirestarterK
            }

            val families = ArrayList<FontFamily2>()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                val name = item.optString("family").takeIf { it.isNotEmpty() } ?: continue
                families += FontFamily2(name).apply {
                    category = item.optString("category").takeIf { it.isNotEmpty() }
                    subsets = item.optJSONArray("subsets").strings()
                    files = item.optJSONObject("files")?.let { files ->
                        // In the order of the variants list, where there is one
                        val order = item.optJSONArray("variants").strings()
                        val keys = order.filter { files.has(it) } + files.keys().asSequence().filter { it !in order }
                        keys.associateWith { files.getString(it) }
                    } ?: emptyMap()
                }
            }

            googleFonts.clear()
            googleFonts.addAll(families)
            fonts.clear()
            callback?.invoke(true)
        }
    }

    /** Fetches the stock fonts (see [fontFamilies]) unless they are there, and tells [callback] whether they are. */
    fun fetchFonts(context: Context?, callback: (Boolean) -> Unit) {
        if (fontFamilies.isNotEmpty())
            callback(true)
        else
            updateFonts(context, callback)
    }

    /** Fetches the stock fonts again, and tells [callback] whether that worked. */
    fun updateFonts(context: Context?, callback: (Boolean) -> Unit) {
        fetchGoogle(context) { success ->
            if (success)
                fontFamilies = googleFonts.toList()
            callback(success)
        }
    }

    /**
     * Lets the user choose the script that the stock fonts are filtered by, among those of the
     * families that pass [filter]; [searchField] gives up its focus. The screens hear of the
     * choice through "cmdFontLanguageSelected".
     */
    fun showLanguagePicker(owner: Any, searchField: EditText?, filter: ((FontFamily) -> Boolean)?) {
        val context = (owner as? Fragment)?.context ?: owner as? Context ?: return
        val subsets = listOf(ALL) + googleFonts.filter { filter?.invoke(it) != false }.flatMap { it.subsets }.distinct().sorted()
        val current = subsets.indexOf(fontLanguage).coerceAtLeast(0)

        searchField?.clearFocus()

        AlertDialog.Builder(context)
            .setTitle(R.string.language)
            .setSingleChoiceItems(subsets.map { getSubsetLabel(it) }.toTypedArray(), current) { dialog, which ->
                fontLanguage = subsets[which]
                dialog.dismiss()
                Event("cmdFontLanguageSelected", subsets[which]).post(0L)
            }
            .show()
    }

    // endregion

    // region Typefaces

    /** Typefaces by the address of their file. */
    private val typefaces = ConcurrentHashMap<String, Typeface>()

    private val executor = Executors.newFixedThreadPool(2)

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The requests still running for each screen, which [quitRequestThread] drops. */
    private val requests = ConcurrentHashMap<Any, MutableSet<TypefaceRequest>>()

    /** A typeface request of [owner]; its callback runs unless the request was dropped. */
    private class TypefaceRequest(val owner: Any) {
        @Volatile var dropped = false
    }

    /**
     * The typeface of the [style] of [family] (its nearest style when it has not that one), or
     * null when the family has no font file or it can't be loaded.
     */
    fun loadTypeface(context: Context, family: FontFamily?, style: String?, callback: (Typeface?) -> Unit) {
        val url = family?.let { fileOf(it, style) }

        if (url == null) {
            callback(null)
            return
        }

        typefaces[url]?.let {
            callback(it)
            return
        }

        val request = TypefaceRequest(context)
        requests.getOrPut(context) { ConcurrentHashMap.newKeySet() } += request

        executor.execute {
            val typeface = try {
                typefaceOf(context, url)
            } catch (t: Throwable) {
                logError(t)
                null
            }

            mainHandler.post {
                requests[context]?.remove(request)
                if (!request.dropped)
                    callback(typeface)
            }
        }
    }

    /** The typeface of the regular style of [family] (or the style nearest to it). */
    fun loadTypeface(context: Context, family: FontFamily, callback: (Typeface?) -> Unit) =
        loadTypeface(context, family, null, callback)

    /** The typeface of [style] of the first of [families] that has it, else of the first family. */
    fun loadTypeface(context: Context, families: List<FontFamily>, style: String, callback: (Typeface?) -> Unit) =
        loadTypeface(context, families.firstOrNull { styleKeyOf(it, style) != null } ?: families.firstOrNull(), style, callback)

    /**
     * The typeface of the family named [familyName] (a brand kit's, a stock one or the user's),
     * in the variant of [key] ("Nunito:700italic", see FontSelection.key).
     */
    fun loadTypeface(context: Context, familyName: String, key: String, callback: (Typeface?) -> Unit) =
        loadTypeface(context, familyNamed(familyName), key.substringAfter(':', "regular"), callback)

    /**
     * The typeface of the font [key] ("Nunito:700italic", or a family name for its regular
     * style); the default typeface when the font is [missing] on this device or can't be loaded.
     */
    fun loadTypeface(context: Context, key: String, missing: Boolean, callback: (Typeface) -> Unit) {
        if (missing) {
            callback(Typeface.DEFAULT)
            return
        }

        loadTypeface(context, familyNamed(key.substringBefore(':')), key.substringAfter(':', "regular")) { callback(it ?: Typeface.DEFAULT) }
    }

    /** The typeface of [style] of [family]; see [loadTypeface]. */
    fun get(context: Context, family: FontFamily?, style: String?, callback: (Typeface?) -> Unit) =
        loadTypeface(context, family, style, callback)

    /** The typeface of [variant] of [family]; see [loadTypeface]. */
    fun loadFont(context: Context, family: FontFamily?, variant: String?, callback: (Typeface?) -> Unit) =
        loadTypeface(context, family, variant, callback)

    /**
     * Fetches the font file at [url] into the cache, unless it is there, and tells [callback]
     * on [handler]'s thread whether it is there. Returns where the file is kept.
     */
    fun fetch(handler: Handler, url: String, callback: (Boolean) -> Unit): FontFile {
        val file = FontFile(cacheFile(url))

        executor.execute {
            val success = try {
                download(url, file.file)
                true
            } catch (t: Throwable) {
                logError(t)
                false
            }
            handler.post { callback(success) }
        }

        return file
    }

    /** A font file kept in the cache; [uri] is its address on the device. */
    class FontFile(val file: File) {
        val uri: Uri get() = Uri.fromFile(file)
    }

    /** Drops the typeface requests [owner] made: their callbacks won't run. */
    fun quitRequestThread(owner: Any) {
        requests.remove(owner)?.forEach { it.dropped = true }
    }

    /** Drops the typeface requests of [owner]; see [quitRequestThread]. */
    fun release(owner: Any) = quitRequestThread(owner)

    /** Drops the typeface requests of [owner]; see [quitRequestThread]. */
    fun destroyTypeface(owner: Any) = quitRequestThread(owner)

    /** The family named [name]: a brand kit's, a stock one, the user's, or one of the catalog. */
    private fun familyNamed(name: String): FontFamily? =
        FontFamily.valueOf(name) ?: googleFonts.firstOrNull { it.familyName == name }

    /**
     * The key among the styles of [family] that [style] names, in any of the ways styles are
     * named ("700italic", "BoldItalic", "Bold Italic"); null when the family hasn't it.
     */
    private fun styleKeyOf(family: FontFamily, style: String): String? {
        val styles = family.styles
        if (style in styles) return style
        val weight = style.fontWeightFromStyle()
        val italic = style.isItalicStyle()
        return styles.keys.firstOrNull { it.fontWeightFromStyle() == weight && it.isItalicStyle() == italic }
    }

    /** The font file of [style] of [family], or of its nearest style (regular when no style is asked for). */
    private fun fileOf(family: FontFamily, style: String?): String? {
        val styles = family.styles
        if (styles.isEmpty()) return null
        val key = style?.let { styleKeyOf(family, it) }
            ?: family.findClosestStyle(style?.fontWeightFromStyle() ?: 400, style?.isItalicStyle() ?: false)
        return styles[key] ?: styles.values.first()
    }

    /** The typeface of the font file at [url], fetched into the cache if it isn't there. */
    private fun typefaceOf(context: Context, url: String): Typeface? {
        typefaces[url]?.let { return it }
        val file = if (url.startsWith("file:")) File(Uri.parse(url).path!!) else cacheFile(url, context).also { download(url, it) }
        val typeface = Typeface.createFromFile(file)
        typefaces[url] = typeface
        return typeface
    }

    /** Where the file at [url] is kept in the cache. */
    private fun cacheFile(url: String, context: Context = appContext): File {
        val digest = MessageDigest.getInstance("SHA-1").digest(url.toByteArray()).joinToString("") { "%02x".format(it) }
        val extension = url.substringBefore('?').substringAfterLast('.', "ttf").takeIf { it.length in 3..5 } ?: "ttf"
        return File(File(context.cacheDir, FONT_FOLDER).apply { mkdirs() }, "$digest.$extension")
    }

    /** Fetches the file at [url] into [file], unless it is there. */
    private fun download(url: String, file: File) {
        if (file.exists() && file.length() > 0)
            return

        httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null)
                throw java.io.IOException("Font file $url: HTTP ${response.code}")
            val part = File.createTempFile(file.name, ".part", file.parentFile)
            try {
                part.outputStream().use { body.byteStream().copyTo(it) }
                if (!part.renameTo(file))
                    throw java.io.IOException("Cannot keep font file $url")
            } finally {
                part.delete()
            }
        }
    }

    // endregion

    // region Brand kit

    /**
     * Adds the font file at [source], as the [variant] of [family], to the brand kit of [context]:
     * to the kit's font of that family when it has one, else as a new font. [fromFile] is whether
     * the file is one the user uploaded (rather than a file of the catalog). [callback] gets the
     * kit's font, or null when it could not be added. The kit's fonts are loaded first if they
     * aren't yet.
     */
    fun addFontToBrandKit(
        activity: Activity,
        context: BrandKitContext,
        source: String,
        family: String,
        variant: String?,
        fromFile: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) {
        val type = if (fromFile) source.substringBefore('?').substringAfterLast('.', "ttf").lowercase() else "ttf"
        saveFont(activity, context, family, listOf((variant ?: "regular") to source), type, overwrite = false, callback = callback)
    }

    /**
     * Adds the catalog's family [family] with its [styles] (each variant with its font file) to
     * the brand kit of [context]. When the kit has the family already, its variants are kept
     * unless [overwrite], and the missing ones added. [callback] gets the kit's font, or null.
     */
    fun addFontToBrandKit(
        activity: Activity,
        context: BrandKitContext,
        family: String,
        styles: List<Pair<String, String>>,
        overwrite: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) = saveFont(activity, context, family, styles, "ttf", overwrite) { font ->
        if (font != null)
            googleFonts.firstOrNull { it.familyName == family }?.setCheckedState(context, true)
        callback(font)
    }

    /** Adds a family of the catalog to the brand kit; see the [addFontToBrandKit] with styles. */
    fun addGoogleFontToBrandKit(
        activity: Activity,
        context: BrandKitContext,
        family: String,
        styles: List<Pair<String, String>>,
        overwrite: Boolean = false,
        callback: (BrandKitFont?) -> Unit
    ) = addFontToBrandKit(activity, context, family, styles, overwrite, callback)

    /**
     * Adds the font file at [sourceUrl] to the brand kit of [context] (see [addFontToBrandKit]),
     * saying so when [feedback].
     */
    fun install(
        activity: Activity,
        context: BrandKitContext,
        sourceUrl: String,
        family: String,
        variant: String?,
        feedback: Boolean,
        callback: (BrandKitFont?) -> Unit
    ) = addFontToBrandKit(activity, context, sourceUrl, family, variant, false) { font ->
        if (feedback)
            android.widget.Toast.makeText(activity, if (font != null) R.string.done else R.string.could_not_access_your_brand_kit, android.widget.Toast.LENGTH_SHORT).show()
        callback(font)
    }

    /**
     * Keeps the [variants] (each with its font file, of the file [type]) of [family] in the brand
     * kit of [context]: a new font, or the kit's font of the family with its sources updated.
     */
    private fun saveFont(
        activity: Activity,
        context: BrandKitContext,
        family: String,
        variants: List<Pair<String, String>>,
        type: String,
        overwrite: Boolean,
        callback: (BrandKitFont?) -> Unit
    ) {
        val fonts = getFonts(context)

        if (fonts == null) {
            context.loadAssets(BrandKitAssetType.FONT, activity) { loaded ->
                if (loaded) saveFont(activity, context, family, variants, type, overwrite, callback) else callback(null)
            }
            return
        }

        val existing = fonts.firstOrNull { it.family.equals(family, ignoreCase = true) }
        val existingSources = if (existing == null || overwrite) emptyList() else existing.sources.map { Triple(it.variant, it.source, it.type) }
        val added = variants.filter { (variant, _) -> existingSources.none { it.first == variant } }.map { (variant, file) -> Triple(variant, file, type) }

        if (existing != null && added.isEmpty() && !overwrite) {
            callback(existing)
            return
        }

        val sources = JSONArray()
        for ((variant, file, fileType) in existingSources + added)
            sources.put(JSONObject().put("source", file).put("variant", variant).put("type", fileType))

        val body = JSONObject()
            .put("type", BrandKitAssetType.FONT.toString())
            .put("data", JSONObject()
                .put("name", existing?.name?.takeIf { it.isNotEmpty() } ?: family)
                .put("family", existing?.family ?: family)
                .put("is_system_font", false)
                .put("is_embedded_font", false)
                .put("sources", sources))

        val endpoint = BrandKitAssetType.FONT.getEndpoint(context.isCompany)

        FirestarterK<JSONObject>(
            activity,
            if (existing != null) "$endpoint/${existing.id}" else endpoint,
            body.toRequestBody(),
            context.uri,
            method = if (existing != null) MethodType.PATCH else MethodType.POST
        ) { response ->
            val font = response.data?.takeIf { it.has("id") }?.let {
                try {
                    BrandKitFont(it)
                } catch (t: Throwable) {
                    BrandKitContext.reportParseError(it, t)
                    null
                }
            }

            if (font != null) {
                val list = getFonts(context) ?: mutableListOf()
                val index = list.indexOfFirst { it.id == font.id }
                if (index >= 0) list[index] = font else list.add(0, font)
                context.setFonts(context.setFontFamilies(list))
                Event("cmdBrandKitItemsUpdated", BrandKitAssetType.FONT).post(0L)
            }

            callback(font)
        }
    }

    // endregion

    /** The texts of a JSON array of texts; empty for none. */
    private fun JSONArray?.strings(): List<String> =
        if (this == null) emptyList() else (0 until length()).mapNotNull { optString(it).takeIf { s -> s.isNotEmpty() } }
}
