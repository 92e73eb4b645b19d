package com.dorderio.app.model

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import org.json.JSONObject

/**
 * A print order of "business/print-order": the pages of one design and the product chosen for them
 * (country, paper size, paper type, coating, printed sides, copies), the options the printer offers
 * for that country, the price estimate and, once the user gets there, the shipping and billing
 * addresses. The app changes a clone of the order and sends it with PUT; the server answers with
 * the updated order.
 */
class PrintOrder(
    @SerializedName("id") var id: String? = null,
    /** The ISO code of the country the order is printed and shipped in. */
    @SerializedName("country") var countryCode: String? = null,
    @SerializedName("size") var paperSize: String? = null,
    @SerializedName("paper_type") var paperType: String? = null,
    @SerializedName("coating_type") var coatingType: String? = null,
    @SerializedName("side_type") var sideType: String? = null,
    @SerializedName("copies") var copies: Int? = null,
    /** What the printer offers in the order's country. */
    @SerializedName("options") var options: PrintOptions? = null,
    /** The design and the pages being printed. */
    @SerializedName("batch") var batch: Batch? = null,
    @SerializedName("pricing") var pricing: Pricing? = null,
    @SerializedName("shipping_address") var shippingAddressId: Long? = null,
    @SerializedName("billing_address") var billingAddressId: Long? = null,
    @SerializedName("billing_details") var billingDetails: Address.Details? = null
) : Cloneable {

    /**
     * The form Java callers use for the default-valued constructor: bit n of [mask] set means the
     * n-th value is not given and keeps its default (8191 gives an empty order).
     */
    constructor(
        id: String?, countryCode: String?, paperSize: String?, paperType: String?, coatingType: String?,
        sideType: String?, copies: Int?, options: PrintOptions?, batch: Batch?, pricing: Pricing?,
        shippingAddressId: Long?, billingAddressId: Long?, billingDetails: Address.Details?, mask: Int
    ) : this() {
        val values = listOf(id, countryCode, paperSize, paperType, coatingType, sideType, copies, options, batch, pricing,
            shippingAddressId, billingAddressId, billingDetails)
        fun given(index: Int) = mask and (1 shl index) == 0
        if (given(0)) this.id = values[0] as String?
        if (given(1)) this.countryCode = values[1] as String?
        if (given(2)) this.paperSize = values[2] as String?
        if (given(3)) this.paperType = values[3] as String?
        if (given(4)) this.coatingType = values[4] as String?
        if (given(5)) this.sideType = values[5] as String?
        if (given(6)) this.copies = values[6] as Int?
        if (given(7)) this.options = values[7] as PrintOptions?
        if (given(8)) this.batch = values[8] as Batch?
        if (given(9)) this.pricing = values[9] as Pricing?
        if (given(10)) this.shippingAddressId = values[10] as Long?
        if (given(11)) this.billingAddressId = values[11] as Long?
        if (given(12)) this.billingDetails = values[12] as Address.Details?
    }

    /** Set by the download service for the print-ready PDF it requested for this order. */
    @SerializedName("request_id") var requestId: String? = null

    /** The design whose print-ready file is checked for bleed and image quality. */
    @SerializedName("design") var design: DesignReference? = null

    /** The print-ready PDF the user approved in the proof, which is the file printed. */
    @SerializedName("pdf_url") var pdfUrl: String? = null

    val orderId: String? get() = id

    var country: String?
        get() = countryCode
        set(value) { countryCode = value }

    var size: String?
        get() = paperSize
        set(value) { paperSize = value }

    val paper: String? get() = paperType

    val coating: String? get() = coatingType

    val printOptions: PrintOptions? get() = options

    val estimate: Pricing? get() = pricing

    val details: DesignReference? get() = design

    /** The [batch] with the page ids as the numbers the design's pages have; ids that aren't numbers are left out. */
    val orderBatch: OrderBatch?
        get() = batch?.let { batch -> OrderBatch(batch.pageIds?.mapNotNull { it.toLongOrNull() }, batch.projectId) }

    /** The billing address given for this order, or null before there is one. */
    val address: Address?
        get() = billingDetails?.let { details -> Address().also { it.details = details } }

    /** The fewest copies the printer takes: the smallest of its quantities, or 1. */
    val minCopies: Int
        get() = options?.quantityTypes?.minOrNull() ?: 1

    /** The most copies the printer takes: the largest of its quantities, or no limit. */
    val maxCopies: Int
        get() = options?.quantityTypes?.maxOrNull() ?: Int.MAX_VALUE

    fun setCopies(copies: Int) {
        this.copies = copies
    }

    /** The order as the JSON body of a PUT (OrderPrintActivity's [com.dorderio.app.activity.main.toJson]). */
    val json: JSONObject get() = JSONObject(Gson().toJson(this))

    /** A deep copy, so changes to it leave this order as it is. */
    public override fun clone(): PrintOrder = Gson().fromJson(Gson().toJson(this), PrintOrder::class.java)

    override fun equals(other: Any?) = other is PrintOrder && Gson().toJson(this) == Gson().toJson(other)

    override fun hashCode() = id.hashCode()

    class Batch(
        /** The ids of the printed pages, in print order. */
        @SerializedName("page_ids") val pageIds: List<String>? = null,
        /** The encoded id of the printed design. */
        @SerializedName("project_id") var projectId: String? = null
    )

    /** A [Batch] read with numeric page ids. */
    class OrderBatch(
        /** The ids of the printed pages, in print order. */
        val pageIds: List<Long>?,
        /** The encoded id of the printed design. */
        val projectId: String?
    )

    class Pricing(
        /** The product price for all copies, without shipping. */
        @SerializedName("total") val total: Double? = null,
        /** The cheapest shipping to the order's country. */
        @SerializedName("shipping") val shipping: Double? = null,
        /** ISO 4217 code of the prices. */
        @SerializedName("currency") val currency: String? = null,
        /** The billing region the prices are for. */
        @SerializedName("region") val region: String? = null
    ) {
        val price: Double? get() = total
    }

    class DesignReference(
        /** The ids of the design's rendered print files. */
        @SerializedName("ids") val ids: List<String>? = null
    )
}
