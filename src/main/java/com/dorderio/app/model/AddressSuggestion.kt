package com.dorderio.app.model

import com.google.gson.annotations.SerializedName

/**
 * One match of the geocoder's address autocomplete ("suggestions" of its suggest.json): the
 * location id, the full label (for example "Main St 1, Springfield, IL 62701, United States") and
 * the parts of the address it found.
 */
class AddressSuggestion(
    @SerializedName("locationId") val locationId: String,
    @SerializedName("label") val label: String,
    @SerializedName("country") val country: String? = null,
    @SerializedName("state") val state: String? = null,
    @SerializedName("county") val county: String? = null,
    @SerializedName("postalCode") val postalCode: String? = null,
    @SerializedName("city") val city: String? = null,
    @SerializedName("district") val district: String? = null,
    @SerializedName("street") val street: String? = null
) {
    /**
     * The first address line: the label's first part, which holds the street with its house
     * number, or the street alone.
     */
    val addressLine1: String?
        get() = label.substringBefore(',').trim().takeIf { it.isNotEmpty() && (street == null || it.contains(street)) } ?: street

    val postcode: String?
        get() = postalCode

    /** Where the state is missing, the county stands in for it. */
    val stateFallback: String?
        get() = county

    /**
     * The district, which in some countries is the name people use as the city. It replaces the
     * city only where the label names it too (see [cityMatch]).
     */
    val cityOverride: String?
        get() = district

    /** The parts of the label, which a place name must be one of to be used as the city. */
    val cityMatch: List<String>
        get() = label.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    override fun toString() = label
}
