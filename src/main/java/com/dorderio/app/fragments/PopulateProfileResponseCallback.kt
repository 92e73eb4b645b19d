/*
 * Turns a profile response into a country lookup whose result fills the profile's country view.
 */
package com.dorderio.app.fragments

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.utilities.fetchCountry
import profile.UserProfile
import extensions.lifecycleActivity

class PopulateProfileResponseCallback(val userProfile: UserProfile) : (ApiResponse, Map<*, *>?) -> Unit {
  override fun invoke(result: ApiResponse, contents: Map<*, *>?) {
    ((contents?.get("country_code") as Collection<*>?)?.firstOrNull() as String?)?.let { countryCode ->
      userProfile.profileFragment().lifecycleActivity?.fetchCountry(countryCode, PopulateProfileCountryCallback(this))
    }
  }
}
