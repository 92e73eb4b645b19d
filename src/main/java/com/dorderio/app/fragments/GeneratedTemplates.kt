/*
 * Shows templates whose previews are SVG files generated by a remote service from the brand kit.
 * fetchItems is a staged loop that re-enters itself after each preparation step: it first ensures
 * brand fonts and content are loaded, then writes a fonts.css into the svgCache directory, and
 * only then requests generation, polls for the zip and unpacks each SVG into svgCache. setItems
 * and addItems keep only RestrictedTemplate items whose file() exists, so the list holds only
 * entries with an SVG on disk. View holders render those files in a WebView, and getPreviewUri
 * snapshots that WebView into a PNG beside them. The svgCache directory and the pagination data
 * from getPaginationData are shared by the loader, the holders and the preview export.
 */
package com.dorderio.app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.dorderio.app.Screen
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.BrandKitContent
import com.dorderio.app.model.getContent
import com.dorderio.app.model.getFonts
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.Fonts
import com.dorderio.app.utilities.MicroApp
import com.dorderio.app.utilities.activeCompanyKey
import com.dorderio.app.utilities.fixSvgViewBox
import com.dorderio.app.utilities.flavour
import com.dorderio.app.utilities.fontWeightFromStyle
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.launchPingForLinkThatIsGenerating
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.parseFontWeight
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.userHash
import com.dorderio.app.utilities.userToken
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.lowerCaseLocaleIndependent
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.doAsync as runAsync
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import common.cacheDir
import resources.color
import common.udid as deviceId
import resources.getString as string
import config.ConfigLoader as AddressRules
import com.dorderio.app.model.CachedAccount
import com.dorderio.app.model.FontFamily2
import com.dorderio.app.model.RestrictedTemplate
import com.dorderio.app.model.RecyclerItem as Template
import com.dorderio.app.model.TemplateInfo
import extensions.isActive as isAttached
import com.dorderio.app.utilities.isOnline as isConnected
import extensions.readStreamAsString
import extensions.sanitizeFileName
import extensions.setWebViewDefaults
import extensions.uri
import logging.logException
import logging.logIgnored
import logging.logException as logThrowable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.regex.Pattern
import java.util.zip.ZipInputStream
import com.dorderio.app.network.getEndpoint
import common.key
import com.dorderio.app.fragments.isLoaded as pageLoadComplete

/**
 * Templates rendered from SVG files that a backend service generates out of the brand kit
 */
class GeneratedTemplates : Templates() {

    /**
     * A null collection is passed straight through; a non-null one is reduced by filterDownloaded,
     * so entries without an SVG file on disk never reach the list.
     */
    override fun setItems(collection: Collection<Template>?) {
        super.setItems(collection?.filterDownloaded())
    }

    /**
     * Applies the same downloaded-file filter as setItems, so paginated additions follow the same
     * rule.
     */
    override fun addItems(items: Collection<Template>) {
        super.addItems(items.filterDownloaded())
    }

    override val screen = Screen.GENERATED_TEMPLATES

    /**
     * Each branch either finishes loading, delegates to the cached path, or performs one
     * preparation step and then calls fetchItems again with the same refresh flag, until the
     * generation request is reached.
     */
    override fun fetchItems(refresh: Boolean) {
        // A refresh with a restricted template set, or with items already listed, finishes without
        // contacting the generation service.
        if (refresh && (hasRestrictedTemplate || !isEmpty())) {
            // no need to use web service
            finishLoading()
        } else if (refresh && isCached(cacheKey)) {
            // A refresh whose cacheKey is already cached is handled by the base class rather than
            // by a new generation.
            super.fetchItems(refresh)
        } else {
            // Everything below runs inside the loadAssets callback, so font and content checks
            // only see assets after the brand kit has finished loading.
            BrandKitContext.current.loadAssets(this) { _ ->
                val svgDir = File(cacheDir, "svgCache").apply { mkdirs() }
                // The existence of fonts.css is the marker that separates the font-writing stage
                // from the generation stage; deleting it forces the CSS to be rebuilt on the next
                // pass.
                val svgFontsCssFile = File(svgDir, "fonts.css")

                // Without any known font families or brand-kit fonts there is nothing to build CSS
                // from, so loading simply stops.
                if (Fonts.fontFamilies.isEmpty() || getFonts(BrandKitContext.current).isNullOrEmpty()) {
                    finishLoading()
                } else if (getContent(BrandKitContext.current).isNullOrEmpty()) {
                    // Content is fetched on demand; on success the CSS is deleted and fetchItems
                    // re-enters, so the next pass writes fresh fonts.css before any generation
                    // request.
                    BrandKitContext.current.fetchAssets(BrandKitAssetType.CONTENT, activity) { success ->
                        if (success) {
                            svgFontsCssFile.delete()
                            fetchItems(refresh)
                        } else {
                            finishLoading()
                        }
                    }
                } else if (!svgFontsCssFile.exists()) {
                    // The CSS is written off the main thread; any throwable inside the block
                    // becomes the error value handled below.
                    runAsync {
                        val error = try {
                            // use closes the writer when the block ends, whether it completes or
                            // throws.
                            svgFontsCssFile.bufferedWriter().use { out ->
                                Fonts.fontFamilies.filterIsInstance<FontFamily2>().forEach { ff ->
                                    ff.variants().forEach { (variant, url) ->

                                        if (variant.isEmpty() || variant.startsWith("400"))
                                            // An empty variant, or one starting with 400, is also
                                            // declared as regular. For example, variant 400 yields
                                            // a regular face and a 400 face, while an empty
                                            // variant yields only the regular face, because the
                                            // next check skips it.
                                            out.writeFontFace(ff.name(), "regular", url)

                                        if (variant.isNotEmpty())
                                            out.writeFontFace(ff.name(), variant, url)
                                    }
                                }

                                // LOGO requests only the primary and secondary keys, and every
                                // other case requests all four. The list is mutable because each
                                // key is removed once its asset has been written.
                                val fontKeys = when (microApp) {
                                    null -> mutableListOf("font_primary", "font_secondary", "font_tertiary", "font_quaternary")
                                    MicroApp.LOGO -> mutableListOf("font_primary", "font_secondary")
                                    else -> mutableListOf("font_primary", "font_secondary", "font_tertiary", "font_quaternary")
                                }
                                // Main-looper handler passed to Fonts.fetch for the download
                                // callbacks below.
                                val handler = Handler(Looper.getMainLooper())

                                // Brand-kit fonts are appended to the same writer as the family
                                // declarations above, giving one combined fonts.css.
                                BrandKitContent.fetchFonts(fontKeys, activity, BrandKitContext.current, true) { fonts ->
                                    if (fonts != null) {
                                        fonts.forEach { (key, asset) ->
                                            asset.sources.forEach { fs ->

                                                val url = if ("s3.amazonaws.com" in fs.source || "virginia.fonts.example" in fs.source) {
                                                    // For sources on the two listed hosts, the CSS
                                                    // points at the uri returned by Fonts.fetch rather
                                                    // than at the source; when that fetch reports
                                                    // success and the fragment is still attached,
                                                    // retry() is called.
                                                    Fonts.fetch(handler, fs.source) { success ->
                                                        if (success && isAttached()) {
                                                            retry()
                                                        }
                                                    }.uri.toString()
                                                } else {
                                                    fs.source
                                                }
                                                // The parsed weight decides which names the face is
                                                // declared under.
                                                val weight = fs.variant.parseFontWeight(false)
                                                // Each numeric weight expands to its name aliases,
                                                // lowercased, with italic appended when the parsed
                                                // weight ends in italic. For example, 700 becomes
                                                // 700 and bold, and any weight not listed falls to
                                                // the 400 aliases.
                                                val mappedWeights = when (weight) {
                                                    "100" -> listOf("100", "Thin", "Hairline")
                                                    "200" -> listOf("200", "ExtraLight", "UltraLight")
                                                    "300" -> listOf("300", "Light")
                                                    "400" -> listOf("400", "Regular", "Normal")
                                                    "500" -> listOf("500", "Medium")
                                                    "600" -> listOf("600", "SemiBold", "DemiBold")
                                                    "700" -> listOf("700", "Bold")
                                                    "800" -> listOf("800", "ExtraBold", "Extra")
                                                    "900" -> listOf("900", "Black", "Heavy", "Ultra", "UltraBlack")
                                                    // unparsed weights fall back to regular
                                                    else -> listOf("400", "Regular", "Normal")
                                                }.map {
                                                    "${it.lowerCaseLocaleIndependent}${if (weight.endsWith("italic")) "italic" else ""}"
                                                }

                                                // One @font-face is written per alias, all sharing
                                                // the same family and url, so the same file is
                                                // declared under every spelling of its weight.
                                                mappedWeights.forEach { w ->
                                                    out.writeFontFace(asset.family, w, url)
                                                }
                                            }

                                            // Removes the key once its sources have been written.
                                            fontKeys.remove(key)
                                        }
                                    } else {
                                        // When no fonts come back, a snackbar is shown whose
                                        // second line depends on whether the device is online.
                                        uiThread {
                                            it.showSnackbar(string(R.string.could_not_access_your_brand_kit) + "\n" + string(if (isConnected(it.activity)) R.string.please_try_again_soon else R.string.please_check_your_connection), color = color(R.color.error))
                                        }
                                    }
                                }

                                // Pushes buffered output to the file before use closes it.
                                out.flush()
                            }
                            // fonts.css now exists, so re-entering fetchItems on the UI thread
                            // skips to the generation branch.
                            uiThread { it.fetchItems(refresh) }
                            // null marks success; the catch returns the throwable so one check
                            // below handles every failure.
                            null
                        } catch (t: Throwable) {
                            logThrowable(6, t)
                            t
                        }

                        // On any failure the user is notified and the loading state ends, so the
                        // list never stays stuck in loading.
                        if (error != null) {
                            uiThread {
                                it.toast(R.string.we_could_not_process_your_request_at_this_time)
                                it.finishLoading()
                            }
                        }
                    }
                } else {
                    // limit sets the page size sent to the service, scales the polling count, and
                    // decides hasMore after unpacking.
                    val limit = 10

                    // On refresh the SVG files of existing restricted templates are deleted, so
                    // the previews shown afterwards come from this generation.
                    if (refresh)
                        restrictedTemplates.forEach { (it as? RestrictedTemplate)?.file()?.delete() }

                    val hash = userHash
                    // The name ties the request to its download: it is sent as unique_string and
                    // is also the zip's file name. If sanitizeFileName returns null, the raw
                    // string is used.
                    val name = "$hash-${deviceId()}-${System.currentTimeMillis()}".let { it.sanitizeFileName() ?: it }

                    // offset is 0 on refresh and otherwise the stored pagination offset.
                    // library_url is the shared base URL plus the content endpoint with its
                    // trailing /contents removed.
                    val formBody = FormBody.Builder()
                        .add("token", userToken)
                        .add("hash", hash)
                        .add("unique_string", name)
                        .add("library_url", BrandKitContext.shared.baseUrl() + BrandKitAssetType.CONTENT.getEndpoint().removeSuffix("/contents"))
                        .add("offset", (if (!refresh) getPaginationData(this).offset else 0).toString())
                        .add("limit", limit.toString())

                    // The micro-app type is only sent when an app flavour is set.
                    if (isAppFlavorSet)
                        formBody.add("microapp_type", flavour)

                    // The layout format is only sent when one is selected.
                    layoutFormat?.let {
                        formBody.add("format", it.formatId())
                    }

                    // The callback receives the service result; every non-success path below shows
                    // the same connection-or-error toast and ends loading.
                    FirestarterK<JSONObject>(activity, "placeholder/fillskeleton/microapps", formBody.build(), "https://placeholder-dev.brandkit.example/") { result ->
                        if (result.status == 200) {
                            val json = result.result

                            // A null body or a missing STATUS counts as accepted; only an explicit
                            // false STATUS is treated as a failure.
                            if (json == null || json.optBoolean("STATUS", true)) {
                                // The zip address is the placeholders URL format plus the unique
                                // name and .zip, matching the unique_string sent above.
                                val svgZipUrl = AddressRules.urlFormats.getValue("placeholders").format("virginia.brandkit.example") + "/" + name + ".zip"

                                // Polls for the generated zip, passing limit * 10 (100 with the
                                // limit above) as its count argument and isAttached as a guard
                                // that is checked while polling.
                                launchPingForLinkThatIsGenerating(svgZipUrl, this, limit * 10, { isAttached() }) { success ->
                                    if (success) {
                                        // The download callback holds the fragment only weakly and
                                        // re-reads it before unpacking.
                                        val reference = WeakReference(this)
                                        val request = Request.Builder().url(svgZipUrl).build()

                                        okHttpClient.newCall(request).enqueue(object : Callback {
                                            // A transport failure logs the exception, shows the
                                            // error toast and ends loading.
                                            override fun onFailure(call: Call, e: IOException) {
                                                e.logException()
                                                toastCheckConnectionOrErrorDefault()
                                                finishLoading()
                                            }

                                            override fun onResponse(call: Call, response: Response) {
                                                // A non-2xx response is closed and the error is
                                                // posted to the main thread.
                                                if (!response.isSuccessful) {
                                                    response.close()
                                                    Handler(Looper.getMainLooper()).post {
                                                        toastCheckConnectionOrErrorDefault()
                                                        finishLoading()
                                                    }
                                                    return
                                                }

                                                // A response without a body throws IOException.
                                                val input = response.body?.byteStream() ?: throw IOException("Unexpected response $response")

                                                // If the fragment has been collected, the response
                                                // is closed and nothing is unpacked.
                                                val fragment = reference.get() ?: return response.close()
                                                fragment.runAsync {
                                                    val error = try {
                                                        // use closes the zip stream, and with it the
                                                        // response body stream, once every entry has been
                                                        // read.
                                                        ZipInputStream(input).use { zip ->
                                                            val originalTemplates = restrictedTemplates.filterIsInstance<RestrictedTemplate>()
                                                            val items = mutableListOf<Template>()
                                                            var entries = 0

                                                            while (true) {
                                                                // The entry name is cut to its last path segment and
                                                                // its first character is dropped; a null entry ends
                                                                // the loop. For example, dir/_skeleton_123.svg
                                                                // becomes skeleton_123.svg.
                                                                val fileName = zip.nextEntry?.name?.substringAfterLast('/', "")?.substring(1) ?: break
                                                                // Every entry counts toward pagination, including
                                                                // ones whose id cannot be parsed.
                                                                entries++

                                                                val magicNumber: Long? = try {
                                                                    // The id is the text between the last underscore and
                                                                    // the last dot: skeleton_123.svg gives 123. Text
                                                                    // that is not a number yields null, and that entry
                                                                    // is skipped.
                                                                    fileName.substringAfterLast('_', "").substringBeforeLast('.', "").removePrefix("_").removeSuffix(".").toLong()
                                                                } catch (t: Throwable) {
                                                                    t.logIgnored()
                                                                    null
                                                                }

                                                                // With a restricted template set, every parsed entry
                                                                // adds that same template and saves its SVG as
                                                                // <id>.svg, one file per page.
                                                                if (magicNumber != null && hasRestrictedTemplate) {
                                                                    items += restrictedTemplate!!
                                                                    // The regex wraps multi-word family names in single
                                                                    // quotes inside the original quotes. For example,
                                                                    // font-family="Open Sans" becomes font-family="'Open
                                                                    // Sans'".
                                                                    FileOutputStream(File(File(cacheDir, "svgCache").apply { mkdirs() }, "$magicNumber.svg")).use { fos ->
                                                                        zip.readStreamAsString(false).let { svg ->
                                                                            // quote font families that contain spaces
                                                                            Pattern.compile(""" font-family=['"]([^ '"]+ [^'"]+)(['"])""").matcher(svg).replaceAll(""" font-family=$2'$1'$2""")
                                                                        }.fixSvgViewBox(null).second.byteInputStream().use { fis ->
                                                                            fis.copyTo(fos)
                                                                        }
                                                                    }
                                                                } else if (magicNumber != null) {
                                                                    // An existing template with the same id is reused.
                                                                    // Otherwise the first original template is cloned
                                                                    // through a JSON round trip and given the new id and
                                                                    // no name. If there are no original templates,
                                                                    // first() throws and the catch below reports the
                                                                    // error.
                                                                    val sampleTemplate = originalTemplates.firstOrNull { it.id() == magicNumber }
                                                                        ?: originalTemplates.first().toJsonString().deserializeWithDefaults(object : TypeToken<RestrictedTemplate>() {})?.apply {
                                                                            id(magicNumber)
                                                                            name(null)
                                                                        }

                                                                    // A null clone means the entry is skipped without
                                                                    // writing a file.
                                                                    if (sampleTemplate != null) {
                                                                        items += sampleTemplate

                                                                        // Same naming as the restricted branch, so file()
                                                                        // lookups find the SVG by id.
                                                                        val newFile = File(File(cacheDir, "svgCache").apply { mkdirs() }, "$magicNumber.svg")
                                                                        FileOutputStream(newFile).use { fos ->
                                                                            zip.readStreamAsString(false).let { svg ->
                                                                                // quote font families that contain spaces
                                                                                Pattern.compile(""" font-family=['"]([^ '"]+ [^'"]+)(['"])""").matcher(svg).replaceAll(""" font-family=$2'$1'$2""")
                                                                            }.fixSvgViewBox(null).second.byteInputStream().use { fis ->
                                                                                fis.copyTo(fos)
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }

                                                            // Pagination state changes on the UI thread. For
                                                            // example, a refresh that unpacks 10 entries sets
                                                            // offset 10 and hasMore true, while 7 entries set
                                                            // hasMore false.
                                                            uiThread {
                                                                if (refresh)
                                                                    getPaginationData(it).offset = 0

                                                                getPaginationData(it).offset += entries
                                                                getPaginationData(it).hasMore = entries == limit

                                                                // Both calls go through filterDownloaded, so only
                                                                // items whose SVG was written are shown.
                                                                if (refresh) {
                                                                    it.setItems(items)
                                                                } else {
                                                                    it.addItems(items)
                                                                }

                                                                it.finishLoading()
                                                            }
                                                        }
                                                        null
                                                    } catch (t: Throwable) {
                                                        // Unpacking errors are logged and returned, then
                                                        // reported by the check below.
                                                        logThrowable(5, t)
                                                        t
                                                    }

                                                    if (error != null) {
                                                        uiThread {
                                                            it.toast(R.string.we_could_not_process_your_request_at_this_time)
                                                            it.finishLoading()
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                    } else {
                                        // The zip never became available within the polling run.
                                        toastCheckConnectionOrErrorDefault()
                                        finishLoading()
                                    }
                                }
                            } else {
                                // The service explicitly reported a false STATUS.
                                toastCheckConnectionOrErrorDefault()
                                finishLoading()
                            }
                        } else {
                            // Any status other than 200 from the generation request.
                            toastCheckConnectionOrErrorDefault()
                            finishLoading()
                        }
                    }
                }
            }
        }
    }

    /**
     * The WebView defaults to the wvTemplate child of the item view and is also passed to the base
     * holder.
     */
    inner class TemplateViewHolder(view: View, val wvTemplate: WebView = view.findViewById(R.id.wvTemplate)) : TemplateBaseViewHolder(wvTemplate, view) {
        init {
            // Applies the shared WebView settings once per holder, before any preview is loaded.
            wvTemplate.setWebViewDefaults()
        }

        /**
         * Blanking the WebView first clears a recycled holder's previous SVG before the delayed
         * load. In restricted mode the page index is the position minus the index of the first
         * RestrictedTemplate: for example, the first one at 2 and position 5 give fileAt(3).
         */
        override fun loadPreview(position: Int, info: TemplateInfo, template: RestrictedTemplate?, item: CachedAccount?) {
            wvTemplate.loadUrl("about:blank")
            val svgFile = if (hasRestrictedTemplate)
                template!!.fileAt(position - items.indexOfFirst { it is RestrictedTemplate })
            else
                template!!.file()
            runDelayed {
                wvTemplate.loadUrl(svgFile.uri.toString())
            }
        }
    }

    /**
     * Only RestrictedTemplate items produce a preview. The WebView's current rendering is drawn
     * into a bitmap of its size and saved as PNG in svgCache, named by the page id in restricted
     * mode or by the template id otherwise.
     */
    override fun getPreviewUri(v: View, position: Int, item: Template): Uri? =
        (item as? RestrictedTemplate)?.let { template ->
            with(v.findViewById<WebView>(R.id.wvTemplate)) {
                with(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)) {
                    this
                }.apply {
                    val canvas = Canvas(this)
                    // A white fill keeps transparent areas of the SVG from becoming transparent in
                    // the PNG.
                    canvas.drawColor(Color.WHITE);
                    this@with.draw(canvas)
                }.let { bitmap ->
                    val newFile = File(File(cacheDir, "svgCache").apply { mkdirs() }, "${if (hasRestrictedTemplate) template.pages()[position - items.indexOfFirst { it is RestrictedTemplate }].id() else template.id()}.png")

                    FileOutputStream(newFile).use { fos ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                        // The bitmap is recycled right after compressing, since only the file is
                        // used afterwards.
                        bitmap.recycle()
                    }
                    newFile.uri
                }
            }
        }

    /**
     * Combines the TEMPLATES screen key, the active company, the restricted template name or else
     * the layout format id, and the search query when a search filter is active.
     */
    override val cacheKey: String
        get() = "${Screen.TEMPLATES.key}_${activeCompanyKey}_${restrictedTemplate?.name() ?: layoutFormat?.formatId()}" + if (hasSearchFilter) "_$searchQuery" else ""

    /**
     * View type 0 uses the SVG item layout; every other type falls through to the base class,
     * matching createViewHolder.
     */
    override fun getItemLayoutId(viewType: Int): Int =
        if (viewType == 0)
            R.layout.item_svg_template
        else
            super.getItemLayoutId(viewType)

    /**
     * Type 0 gets the WebView-backed holder; every other type uses the base holder.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Template> = when (viewType) {
        0 -> TemplateViewHolder(v)
        else -> super.createViewHolder(v, viewType)
    }

    /**
     * Keeps only RestrictedTemplate items whose file() exists, in their original order; all other
     * item types are dropped.
     */
    fun Collection<Template>.filterDownloaded(): List<Template> {
        return fold(mutableListOf()) { acc, template ->
            if (!((template as? RestrictedTemplate)?.file()?.exists() == true))
                return@fold acc

            acc += template
            return@fold acc
        }
    }

    /**
     * The placeholder shows when the base class asks for it, when font families, brand fonts or
     * content are missing, or, in restricted mode, when pageLoadComplete() returns true.
     */
    override fun shouldShowPlaceholder(): Boolean = super.shouldShowPlaceholder() || !((!hasRestrictedTemplate || !pageLoadComplete()) && Fonts.fontFamilies.isNotEmpty() && !getFonts(BrandKitContext.current).isNullOrEmpty() && !getContent(BrandKitContext.current).isNullOrEmpty())

    /**
     * All three flags return false for this screen, whatever the template state.
     */
    override val isAddingPageFlow: Boolean get() = false

    override val isAddPageOnly: Boolean get() = false

    override val isPaginationAllowed: Boolean get() = false

    companion object {

        private fun BufferedWriter.writeFontFace(family: String, variant: String, url: String) {
            val weight = variant.removeSuffix("italic").nullIfEmpty() ?: "regular"
            val style = if (variant.endsWith("italic")) "italic" else "normal"

            write("@font-face {")
            newLine()
            write("font-family: \"$family\";")
            newLine()
            // The weight token is converted through fontWeightFromStyle before being written.
            write("font-weight: ${weight.fontWeightFromStyle()};")
            newLine()
            write("font-style: $style;")
            newLine()
            write("src: url('$url');")
            newLine()
            write("}")
            newLine()
            // The extra blank line separates consecutive blocks in fonts.css.
            newLine()
        }
    }

}
