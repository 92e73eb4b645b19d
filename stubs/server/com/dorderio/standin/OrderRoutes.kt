// Stand-in for the app's backend (part of StandInServer): print orders, their options and shipping
// prices, and saved addresses.
package com.dorderio.standin

import com.google.gson.JsonObject
import kotlin.math.abs
import kotlin.math.roundToInt

/** Paper sizes the stand-in print shop prints, in millimetres. */
private val PAPER_SIZES = linkedMapOf(
    "A6" to (105.0 to 148.0), "A5" to (148.0 to 210.0), "A4" to (210.0 to 297.0), "A3" to (297.0 to 420.0),
    "Letter" to (215.9 to 279.4), "Tabloid" to (279.4 to 431.8), "Business card" to (85.0 to 55.0), "US business card" to (88.9 to 50.8)
)
private val COUNTRIES = linkedMapOf("US" to "USD", "CA" to "USD", "GB" to "EUR", "DE" to "EUR", "FR" to "EUR", "NL" to "EUR", "ES" to "EUR", "IT" to "EUR", "AU" to "USD")
private val PAPER_TYPES = listOf("matte", "glossy", "recycled")
private val COATING_TYPES = listOf("none", "gloss", "soft touch")
private val SIDE_TYPES = listOf("single", "double")
private val QUANTITIES = listOf(1, 10, 25, 50, 100, 250)
private val REQUIRED_ADDRESS_FIELDS = listOf("first_name", "last_name", "address_line_1", "city", "postcode", "country")

fun Backend.orderRoutes(r: Router) {
    r.post("business/print-order") { call, _ -> createOrder(call) }
    r.get("business/print-order/{id}") { call, params ->
        synchronized(state.lock) { Reply.json(orderJson(order(call, params.getValue("id")))) }
    }
    r.put("business/print-order/{id}") { call, params -> updateOrder(call, params.getValue("id")) }
    r.patch("business/print-order/{id}") { call, params -> updateOrder(call, params.getValue("id")) }

    r.get("business/address") { call, _ ->
        synchronized(state.lock) {
            val account = user(call)
            Reply.list(jsonArray(state.addresses.values.filter { it.userId == account.id }.map { addressJson(it) }), noContentWhenEmpty = true)
        }
    }
    r.post("business/address") { call, _ ->
        val body = call.obj()
        synchronized(state.lock) {
            val account = user(call)
            val address = Address(state.nextId(), account.id, validAddress(body), state.now())
            state.addresses[address.id] = address
            Reply.json(addressJson(address), 201)
        }
    }
    r.put("business/address/{id}") { call, params ->
        val body = call.obj()
        synchronized(state.lock) {
            val address = address(call, params.getValue("id"))
            address.json = validAddress(address.json.deepCopy().mergeFrom(body, skip = setOf("id")))
            Reply.json(addressJson(address))
        }
    }
    r.get("business/address/{id}") { call, params -> synchronized(state.lock) { Reply.json(addressJson(address(call, params.getValue("id")))) } }
    r.delete("business/address/{id}") { call, params ->
        synchronized(state.lock) {
            state.addresses.remove(address(call, params.getValue("id")).id)
            Reply.empty(204)
        }
    }
}

private fun Backend.address(call: Call, id: String): Address {
    val account = user(call)
    return state.addresses[id.toLongOrNull()]?.takeIf { it.userId == account.id } ?: throw HttpError(404, "No such address")
}

/** Camel-case fields the app's model may send are stored under their JSON names too. */
private fun validAddress(json: JsonObject): JsonObject {
    val aliases = mapOf("firstName" to "first_name", "lastName" to "last_name", "postalCode" to "postcode", "zip" to "postcode", "federalTaxId" to "federal_tax_id",
        "stateTaxId" to "state_tax_id", "countryCode" to "country", "street" to "address_line_1", "addressLine1" to "address_line_1", "addressLine2" to "address_line_2")
    aliases.forEach { (from, to) -> if (!json.has(to) && json.has(from)) json.add(to, json.get(from)) }
    val missing = REQUIRED_ADDRESS_FIELDS.filter { json.str(it).isNullOrBlank() }
    if (missing.isNotEmpty()) throw HttpError(422, "Missing address fields: ${missing.joinToString()}", jsonObject("fields" to missing))
    json.str("email")?.takeIf { it.isNotEmpty() && !it.contains('@') }?.let { throw HttpError(422, "Not a valid email") }
    return json
}

private fun Backend.order(call: Call, id: String): PrintOrder {
    val account = user(call)
    return state.printOrders[id.substringBefore('-').toLongOrNull()]?.takeIf { it.userId == account.id } ?: throw HttpError(404, "No such order")
}

/** Page size in millimetres. */
private fun millimetres(page: Page): Pair<Double, Double>? = when (page.unit) {
    "mm" -> page.width to page.height
    "cm" -> page.width * 10 to page.height * 10
    "in" -> page.width * 25.4 to page.height * 25.4
    "pt" -> page.width * 25.4 / 72 to page.height * 25.4 / 72
    else -> null
}

/** Paper sizes with the pages' proportions (either orientation, within 2 %). */
private fun sizesFor(pages: List<Page>): List<String> {
    val (w, h) = millimetres(pages.first()) ?: return emptyList()
    val ratio = maxOf(w, h) / minOf(w, h)
    return PAPER_SIZES.filter { (_, size) -> abs(maxOf(size.first, size.second) / minOf(size.first, size.second) - ratio) / ratio < 0.02 }.keys.toList()
}

private fun Backend.createOrder(call: Call): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val account = user(call)
        val pageIds = body.objOrNull("project")?.arrOrNull("pages")?.map { it.asLong } ?: throw HttpError(422, "project.pages is required")
        if (pageIds.isEmpty()) throw HttpError(422, "Choose at least one page")
        val design = state.pageOwner(pageIds.first())?.takeIf { canView(it, account) } ?: throw HttpError(404, "No such page ${pageIds.first()}")
        if (pageIds.any { id -> design.pages.none { it.id == id } }) throw HttpError(422, "All pages must come from one design")
        val pages = design.pages.filter { it.id in pageIds }
        if (!isPrintable(design) || sizesFor(pages).isEmpty() || pages.map { millimetres(it) }.distinct().size > 1)
            throw HttpError(406, "This design can't be printed")
        val order = PrintOrder(state.nextId(), account.id, design.encodedId, pages.map { it.id }, state.now())
        order.countryCode = account.details["country_code"]?.uppercase()?.takeIf { it in COUNTRIES } ?: "US"
        val sizes = sizesFor(pages)
        order.paperSize = sizes.singleOrNull()
        order.sideType = if (pages.size == 1) "single" else null
        state.printOrders[order.id] = order
        return Reply.json(orderJson(order), 201)
    }
}

private fun Backend.updateOrder(call: Call, id: String): Reply {
    val body = call.obj()
    synchronized(state.lock) {
        val order = order(call, id)
        if (order.status != "draft") throw HttpError(409, "The order was already placed")
        val options = optionsOf(order)
        fun <T> choice(names: List<String>, allowed: Collection<T>, parse: (String) -> T?): T? {
            val key = names.firstOrNull { body.has(it) } ?: return null
            if (body.isExplicitNull(key)) return null
            val value = parse(body.get(key).asString) ?: throw HttpError(422, "Bad $key")
            if (value !in allowed) throw HttpError(422, "$value is not offered for $key")
            return value
        }
        fun has(vararg names: String) = names.any { body.has(it) }
        if (has("country", "country_code", "countryCode")) {
            val country = choice(listOf("country", "country_code", "countryCode"), COUNTRIES.keys) { it.uppercase() }
            if (country != order.countryCode) {
                order.countryCode = country
                order.shippingMethod = null
                order.shippingAddressId = null
            }
        }
        if (has("size", "paper_size", "paperSize")) order.paperSize = choice(listOf("size", "paper_size", "paperSize"), options.sizes) { it }
        if (has("paper_type", "paperType")) order.paperType = choice(listOf("paper_type", "paperType"), PAPER_TYPES) { it }
        if (has("coating_type", "coatingType")) order.coatingType = choice(listOf("coating_type", "coatingType"), options.coatings) { it }
        if (has("side_type", "sideType")) order.sideType = choice(listOf("side_type", "sideType"), options.sides) { it }
        if (has("quantity")) order.quantity = choice(listOf("quantity"), QUANTITIES) { it.toDoubleOrNull()?.toInt() } ?: 1
        if (has("copies")) order.copies = body.long("copies")?.toInt()?.takeIf { it in 1..10_000 } ?: throw HttpError(422, "copies must be 1 to 10000")
        // The coating goes with glossy paper only
        if (order.paperType != null && order.paperType != "glossy" && order.coatingType != null && order.coatingType != "none") order.coatingType = "none"
        body.long("shipping_address")?.let { id ->
            val address = state.addresses[id]?.takeIf { it.userId == order.userId } ?: throw HttpError(404, "No such address $id")
            if (!address.json.str("country").equals(order.countryCode, ignoreCase = true)) throw HttpError(422, "The address must be in ${order.countryCode}")
            order.shippingAddressId = id
        }
        body.long("billing_address")?.let { id ->
            state.addresses[id]?.takeIf { it.userId == order.userId } ?: throw HttpError(404, "No such address $id")
            order.billingAddressId = id
        }
        body.objOrNull("billing_details")?.let { order.billingDetails = it.deepCopy() }
        val shipping = body.objOrNull("user_selected_shipping_method") ?: body.objOrNull("shipping_method")
        (shipping?.str("promise_uid") ?: body.str("shipping_method") ?: body.str("promise_uid"))?.let { uid ->
            if (shippingMethods(order).none { it.str("promise_uid") == uid }) throw HttpError(422, "Unknown shipping method $uid")
            order.shippingMethod = uid
        }
        return Reply.json(orderJson(order))
    }
}

private class Options(val sizes: List<String>, val coatings: List<String>, val sides: List<String>)

private fun Backend.optionsOf(order: PrintOrder): Options {
    val design = state.design(order.designEncodedId)
    val pages = design?.pages?.filter { it.id in order.pageIds }.orEmpty()
    val sizes = if (pages.isEmpty()) emptyList() else sizesFor(pages)
    val coatings = if (order.paperType == null || order.paperType == "glossy") COATING_TYPES else listOf("none")
    // Two-sided printing needs an even number of pages
    val sides = if (pages.size % 2 == 0) SIDE_TYPES else listOf("single")
    return Options(sizes, coatings, sides)
}

private fun Backend.price(order: PrintOrder): Double {
    val (w, h) = PAPER_SIZES[order.paperSize] ?: return 0.0
    val area = w * h / 62_370.0 // an A4 sheet counts 1
    val paper = when (order.paperType) {
        "glossy" -> 1.3
        "recycled" -> 1.1
        else -> 1.0
    }
    val coating = if (order.coatingType != null && order.coatingType != "none") 1.2 else 1.0
    val sides = if (order.sideType == "double") 1.6 else 1.0
    val sheets = order.quantity * order.copies * maxOf(1, order.pageIds.size / if (order.sideType == "double") 2 else 1)
    return ((0.5 + area * 0.35 * paper * coating * sides * sheets) * 100).roundToInt() / 100.0
}

private fun Backend.shippingMethods(order: PrintOrder): List<JsonObject> {
    val country = order.countryCode ?: return emptyList()
    val domestic = country == "US"
    val sheets = order.quantity * order.copies
    return listOf(
        jsonObject("promise_uid" to "$country-standard", "uid" to "$country-standard", "name" to "Standard", "price" to (if (domestic) 4.99 else 9.99) + sheets / 100 * 0.5,
            "min_delivery_days" to if (domestic) 3 else 5, "max_delivery_days" to if (domestic) 5 else 9, "service_type" to "standard"),
        jsonObject("promise_uid" to "$country-express", "uid" to "$country-express", "name" to "Express", "price" to (if (domestic) 14.99 else 24.99) + sheets / 100 * 1.0,
            "min_delivery_days" to 1, "max_delivery_days" to if (domestic) 2 else 3, "service_type" to "express")
    )
}

fun Backend.orderJson(order: PrintOrder): JsonObject {
    val options = optionsOf(order)
    val currency = COUNTRIES[order.countryCode] ?: "USD"
    val methods = shippingMethods(order)
    val price = price(order)
    // The chosen shipping, else the cheapest
    val shipping = (methods.firstOrNull { it.str("promise_uid") == order.shippingMethod } ?: methods.minByOrNull { it.double("price") ?: 0.0 })?.double("price")
    return jsonObject(
        "id" to order.id.toString(),
        "order_id" to order.id.toString(),
        "status" to order.status,
        "country_code" to order.countryCode,
        "country" to order.countryCode,
        "size" to order.paperSize,
        "paper_size" to order.paperSize,
        "paper_type" to order.paperType,
        "coating_type" to order.coatingType,
        "side_type" to order.sideType,
        "quantity" to order.quantity,
        "copies" to order.copies,
        "shipping_address" to order.shippingAddressId,
        "billing_address" to order.billingAddressId,
        "billing_details" to order.billingDetails,
        "shipping_method" to order.shippingMethod,
        "batch" to jsonObject("project_id" to order.designEncodedId, "page_ids" to order.pageIds.map { it.toString() }),
        "design" to jsonObject("ids" to order.pageIds.map { it.toString() }), // the printed pages, whose images the print check checks
        "options" to jsonObject(
            "countries" to COUNTRIES.keys.toList(),
            "sizes" to options.sizes,
            "paper_types" to PAPER_TYPES,
            "coating_types" to options.coatings,
            "side_types" to options.sides,
            "quantity_types" to QUANTITIES,
            "shipments" to methods,
            "shipping_methods" to methods
        ),
        "print_options" to jsonObject("shipping_methods" to methods),
        "pricing" to if (order.paperSize == null) null else jsonObject(
            "region" to if (currency == "EUR") "EU" else "US",
            "currency" to currency,
            // The product for all copies, without shipping
            "total" to price,
            "price" to price,
            "shipping" to shipping,
            "total_with_shipping" to ((price + (shipping ?: 0.0)) * 100).roundToInt() / 100.0
        ),
        "created_at" to order.createdAt / 1000
    )
}
