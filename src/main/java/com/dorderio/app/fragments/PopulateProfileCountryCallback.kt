/*
 * Shows a fetched country's name in the profile's country view, skipped when that view is null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Country

class PopulateProfileCountryCallback(
  private val responseCallback: PopulateProfileResponseCallback
) : (Country) -> Unit {
  override fun invoke(country: Country) {
    responseCallback.userProfile.countryView()?.text = country.name
  }
}
