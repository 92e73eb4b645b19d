package com.dorderio.app.model

import com.dorderio.app.utilities.CARD_CURRENCY
import common.defaultPrefs
import common.put
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * The prices of what the app sells, as the server lists them (`GET payment/prices`): per product
 * key (a plan's "month" and "year", the credit packs "credits.1" …, their offers "credits.3.offer")
 * the price in each currency, for example `{"credits.1": {"USD": 5.0, "EUR": 5.0}}`.
 *
 * Only the prices are read here: paying goes through the billing library, and every payment is
 * checked by the server.
 */
class PaymentRepository(private val api: ApiRepository) {

    /** The prices loaded so far, by product key, then currency. */
    val priceMap: MutableMap<String, Map<String, Double>> = ConcurrentHashMap()

    /** The prices of the plan models loaded so far: model, then "month"/"year", then currency. */
    private val planPrices: MutableMap<String, Map<String, Map<String, Double>>> = ConcurrentHashMap()

    /**
     * Loads every product's prices into [priceMap], and keeps the plans' card prices where the
     * upgrade screen and the card payment read them (the default preferences); true when the
     * server answered with them.
     */
    suspend fun loadPrices(): Boolean {
        val response = api.fetch("payment/prices")
        val json = response.data as? JSONObject
        if (!response.success || json == null)
            return false
        priceMap.putAll(readPrices(json))
        priceMap["month"]?.get(CARD_CURRENCY)?.let { defaultPrefs().put("monthlySubscriptionPrice", it) }
        priceMap["year"]?.get(CARD_CURRENCY)?.let { defaultPrefs().put("annualSubscriptionPrice", it) }
        return true
    }

    /**
     * The prices of the plan [model] (`GET payment/prices?model=…`): "month" and "year", each by
     * currency. Loaded once, then kept; null when they could not be loaded.
     */
    suspend fun prices(model: String): Map<String, Map<String, Double>>? {
        planPrices[model]?.let { return it }
        return fetchPrices(model)
    }

    /**
     * Loads the prices of the plan [plan] afresh, or every product's prices when no plan is
     * named, and returns the plan's ("month" and "year" by currency; every product's without a
     * plan). Null when they could not be loaded.
     */
    suspend fun fetchPrices(plan: String?): Map<String, Map<String, Double>>? {
        if (plan == null)
            return if (loadPrices()) priceMap.toMap() else null

        val response = api.fetch("payment/prices?model=" + java.net.URLEncoder.encode(plan, "UTF-8"))
        val json = response.data as? JSONObject
        if (!response.success || json == null)
            return null
        json.remove("model")
        val prices = readPrices(json)
        planPrices[plan] = prices
        return prices
    }

    /** Reads `{"<key>": {"<currency>": price}}`, skipping anything that is not such an entry. */
    private fun readPrices(json: JSONObject): Map<String, Map<String, Double>> {
        val prices = LinkedHashMap<String, Map<String, Double>>()
        for (key in json.keys()) {
            val byCurrency = json.optJSONObject(key) ?: continue
            prices[key] = byCurrency.keys().asSequence()
                .filter { byCurrency.opt(it) is Number }
                .associateWith { byCurrency.getDouble(it) }
        }
        return prices
    }
}
