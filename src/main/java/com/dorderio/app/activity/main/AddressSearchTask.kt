/*
 * Builds the relative autocomplete URL for the query and sends it through FirestarterK with
 * caching on, passing the response to AddressSearchResultHandler. Location searches bias results
 * toward a country center, which is found once and kept on the activity. Other searches restrict
 * results to the country of the current address.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.getSystemLocale
import com.dorderio.app.utilities.getUserLocale
import com.dorderio.core.util.deserialize
import com.google.android.gms.maps.model.LatLng
import streams.readStream as readString
import logging.Logger2.deviceCountryCode as getCountryCode
import logging.logException as reportException
import java.net.URLEncoder
import java.util.Locale
import com.dorderio.app.model.CountryCenterParser

class AddressSearchTask(val outer: AddressSearchStarter) : (AnkoAsyncContext<OrderPrintAddressActivity>) -> Unit {
    override fun invoke(t: AnkoAsyncContext<OrderPrintAddressActivity>) {
        val currentUrl = StringBuilder("suggest.json?apiKey=YOUR_API_KEY&query=")
        val query = outer.query

        // Spaces are encoded as plus signs, so "main st" becomes main+st.
        currentUrl.append(URLEncoder.encode(query, "utf-8"))

        if (outer.outer.activity.isLocationSearch()) {
            if (outer.outer.activity.countryCenter == null) {
                // Falls back to the system locale's country when the device country code is null.
                val country = getCountryCode(outer.outer.activity) ?: getSystemLocale().country

                outer.outer.activity.countryCenter = try {
                    // A collected activity, a missing asset or an unmatched code all yield null
                    // here.
                    t.weakRef.get()?.assets?.open("country_center_locations.json")
                        ?.let { it.readString().deserialize(CountryCenterParser()) }?.firstOrNull { it.code == country }?.let { LatLng(it.latitude, it.longitude) }
                } catch (e: Throwable) {
                    reportException(e)
                    null
                }

                if (outer.outer.activity.countryCenter == null) {
                    reportException(Exception("Unable to get center of country $country"))
                    // The fallback is stored as well, so the lookup is not tried again.
                    outer.outer.activity.countryCenter = LatLng(37.09024, -95.712891)
                }
            }

            currentUrl.append("&prox=${outer.outer.activity.countryCenter!!.latitude},${outer.outer.activity.countryCenter!!.longitude}")
        } else {
            currentUrl.append("&country=")
            // Converts the two-letter country code to three letters, for example DE to DEU. A null
            // country makes the non-null assertion throw.
            currentUrl.append(Locale("", outer.outer.activity.currentAddress().country!!).isO3Country)
        }

        currentUrl.append("&language=${getUserLocale().language}")

        // No request is sent once the activity has been collected.
        t.weakRef.get()?.let { activity ->
            FirestarterK(
                activity,
                currentUrl.toString(),
                baseUrl = "https://autocomplete.geocoder.ls.hereapi.com/6.2/",
                cache = true,
                then = AddressSearchResultHandler(this, t)
            )
        }
    }
}
