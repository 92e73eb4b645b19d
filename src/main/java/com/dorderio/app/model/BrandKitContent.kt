package com.dorderio.app.model

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.network.FirestarterK
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch

/**
 * A placeholder of the brand kit: which asset fills a key of the templates (for example the
 * "logo" or "primary_color" of the company). Its "data" holds
 * `{"key": "logo", "asset_id": 12, "asset_type": "logo", "asset": {…the asset's own JSON…}}`.
 */
class BrandKitContent : BrandKitAsset {
    /** The placeholder key it fills. */
    var contentKey: String = ""
    /** The id of the asset that fills it. */
    var assetId: Long = 0L
    /** The kind of the asset that fills it. */
    var assetType: BrandKitAssetType? = null
    /** The asset's JSON, as the server last sent it. */
    var assetData: JSONObject? = null
    /** The asset, once read. */
    var asset: BrandKitAsset? = null

    constructor(type: String = BrandKitAssetType.CONTENT.toString()) : super(0L, type, 0, 0L)

    constructor(joAsset: JSONObject) : super(joAsset) {
        joAsset.optJSONObject("data")?.let { data ->
            contentKey = data.optString("key")
            assetId = data.optLong("asset_id")
            assetData = data.optJSONObject("asset")
            assetType = typeOf(data.optString("asset_type")) ?: assetData?.let { typeOf(it.optString("type")) }
        }
    }

    val key: String get() = contentKey

    override fun addToJson(jo: JSONObject): JSONObject = jo.put("key", contentKey).put("asset_id", assetId).apply {
        (assetType ?: asset?.let { typeOf(it.type) })?.let { put("asset_type", it.name.lowercase()) }
        (assetData ?: asset?.toJson()?.put("id", asset?.id))?.let { put("asset", it) }
    }

    override fun addToContext(context: BrandKitContext, position: Long, checkUnique: Boolean): BrandKitAssetType? {
        val list = getContent(context)
        if (checkUnique && (list == null || list.any { it.id == id || it.contentKey == contentKey }))
            return null
        list?.add(0, this)
        return BrandKitAssetType.CONTENT
    }

    override fun clone(): BrandKitContent = BrandKitContent(toJson().put("id", id)).also { it.asset = asset }

    /** The asset that fills the placeholder, as [T], when it is known (read or cached) already. */
    fun <T : BrandKitAsset> getItem(context: BrandKitContext): T? {
        @Suppress("UNCHECKED_CAST")
        return (asset ?: cachedAsset(context)) as? T
    }

    /**
     * The asset that fills the placeholder: the one known already, one of the kit's cached
     * lists, or else the server's (see [fetchAsset]). [callback] gets null when there is none.
     */
    fun loadAsset(context: Context?, brandKitContext: BrandKitContext, callback: (BrandKitAsset?) -> Unit) {
        val known = asset ?: cachedAsset(brandKitContext)
        if (known != null) {
            asset = known
            callback(known)
        } else {
            fetchAsset(context, brandKitContext, callback)
        }
    }

    /** Fetches the asset that fills the placeholder from the kit of [brandKitContext]; [callback] gets null when it can't. */
    fun fetchAsset(context: Context?, brandKitContext: BrandKitContext, callback: (BrandKitAsset?) -> Unit) {
        val type = assetType
        if (type == null || assetId <= 0L) {
            callback(null)
            return
        }

        FirestarterK<Any>(context, type.getEndpoint(brandKitContext.isCompany, assetId), env = brandKitContext.uri) { response ->
            val json = (response.data as? JSONArray)?.optJSONObject(0) ?: response.data as? JSONObject
            asset = json?.let {
                try {
                    type.createAsset(it, false)
                } catch (t: Throwable) {
                    BrandKitContext.reportParseError(it, t)
                    null
                }
            }
            if (json != null) assetData = json
            callback(asset)
        }
    }

    /** The asset from the kit's cached list of its kind, else read from [assetData]. */
    private fun cachedAsset(context: BrandKitContext): BrandKitAsset? {
        val cached: BrandKitAsset? = when (assetType) {
            BrandKitAssetType.COLOR -> getColors(context)?.firstOrNull { it.id == assetId }
            BrandKitAssetType.FONT -> getFonts(context)?.firstOrNull { it.id == assetId }
            BrandKitAssetType.PALETTE -> getPalettes(context)?.firstOrNull { it.id == assetId }
            BrandKitAssetType.IMAGE -> getImages(context).find()
            BrandKitAssetType.LOGO -> getLogos(context).find()
            BrandKitAssetType.ICON -> getIcons(context).find()
            BrandKitAssetType.TEXT -> getTexts(context).find()
            else -> null
        }
        return cached ?: assetData?.takeIf { it.has("type") }?.let { data ->
            try {
                assetType?.createAsset(data, true)
            } catch (t: Throwable) {
                null
            }
        }
    }

    private fun <A : BrandKitAsset> android.util.LongSparseArray<List<A>>.find(): A? =
        (0 until size()).asSequence().mapNotNull { i -> valueAt(i).firstOrNull { it.id == assetId } }.firstOrNull()

    companion object {
        /** The kind named [type], in any case (the content also by its own label). */
        private fun typeOf(type: String?): BrandKitAssetType? =
            type?.takeIf { it.isNotEmpty() }?.let { t -> BrandKitAssetType.values().firstOrNull { it.name.equals(t, true) || it.toString().equals(t, true) } }

        /**
         * The assets that fill the placeholders [keys] in the kit of [brandKitContext], by key
         * (null for a key nothing fills); the kit's placeholder contents are loaded first when
         * they aren't. [callback] gets null when the kit can't be reached.
         */
        fun <T : BrandKitAsset> fetchAssets(
            keys: Collection<String>,
            context: Context?,
            brandKitContext: BrandKitContext,
            callback: (Map<String, T?>?) -> Unit
        ) {
            fun withContents() {
                val assets = LinkedHashMap<String, T?>()
                val contents = keys.mapNotNull { key -> brandKitContext.findContent(key)?.let { key to it } }
                var pending = contents.size

                keys.forEach { assets[it] = null }
                if (pending == 0) {
                    callback(assets)
                    return
                }

                for ((key, content) in contents)
                    content.loadAsset(context, brandKitContext) { asset ->
                        @Suppress("UNCHECKED_CAST")
                        assets[key] = asset as? T
                        if (--pending == 0)
                            callback(assets)
                    }
            }

            if (getContent(brandKitContext) != null)
                withContents()
            else
                brandKitContext.fetchAssets(BrandKitAssetType.CONTENT, context) { success ->
                    if (success) withContents() else callback(null)
                }
        }

        /**
         * The fonts that fill the placeholders [keys] (such as "font_primary") in the kit of
         * [brandKitContext], by key; keys no font fills are left out. With [refresh] the kit's
         * contents are loaded anew. [callback] gets null when the kit can't be reached.
         */
        fun fetchFonts(
            keys: Collection<String>,
            context: Context?,
            brandKitContext: BrandKitContext,
            refresh: Boolean,
            callback: (Map<String, BrandKitFont>?) -> Unit
        ) {
            // Off the main thread (GeneratedTemplates writes the fonts as they come) the fonts come before the call returns
            if (Looper.myLooper() != Looper.getMainLooper()) {
                val done = CountDownLatch(1)
                var fonts: Map<String, BrandKitFont>? = null
                Handler(Looper.getMainLooper()).post { fetchFonts(keys, context, brandKitContext, refresh) { fonts = it; done.countDown() } }
                return done.await().let { callback(fonts) }
            }

            val fetch = {
                fetchAssets<BrandKitFont>(keys, context, brandKitContext) { fonts ->
                    callback(fonts?.mapNotNull { (key, font) -> font?.let { key to it } }?.toMap())
                }
            }

            if (refresh)
                brandKitContext.fetchAssets(BrandKitAssetType.CONTENT, context) { success -> if (success) fetch() else callback(null) }
            else
                fetch()
        }
    }
}
