package com.dorderio.app.model

import android.content.Context
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.io.InputStreamReader

/**
 * The currency used in a country, one entry of the bundled "country_currencies.json":
 * `[{"country": "US", "currency_code": "USD"}, ...]`.
 */
class CountryCurrency(
    @SerializedName("country") val country: String = "",
    @SerializedName("currency_code") val currencyCode: String = ""
) {
    companion object {
        /** Every country's currency, read from the assets on first use. */
        val currencies = AssetList("country_currencies.json", object : TypeToken<List<CountryCurrency>>() {})
    }
}

/**
 * A JSON list bundled in the app's assets, parsed once and then kept in memory.
 */
class AssetList<T>(private val fileName: String, private val type: TypeToken<List<T>>) {
    @Volatile
    private var items: List<T>? = null

    /**
     * Returns the list, reading it on the first call. Null when there is no context or the asset
     * can't be read; a later call then tries again.
     */
    fun load(context: Context?): List<T>? = items ?: context?.let {
        try {
            it.assets.open(fileName).use { stream ->
                Gson().fromJson<List<T>>(InputStreamReader(stream, Charsets.UTF_8), type.type)
            }?.also { loaded -> items = loaded }
        } catch (e: Exception) {
            null
        }
    }
}
