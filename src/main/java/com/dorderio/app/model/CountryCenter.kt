package com.dorderio.app.model

import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * The geographic centre of a country, one entry of the bundled "country_center_locations.json":
 * `[{"code": "US", "latitude": 39.8, "longitude": -98.6}, ...]`. Address searches are biased
 * towards it.
 */
class CountryCenter(
    @SerializedName("code") val code: String = "",
    @SerializedName("latitude") val latitude: Double = 0.0,
    @SerializedName("longitude") val longitude: Double = 0.0
)

/**
 * Gson type of the whole "country_center_locations.json" list.
 */
class CountryCenterParser : TypeToken<List<CountryCenter>>()
