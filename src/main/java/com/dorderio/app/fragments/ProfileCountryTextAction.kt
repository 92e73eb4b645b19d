/*
 * Writes a country's name into the given profile's country view, if that view exists.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Country
import profile.UserProfile

class ProfileCountryTextAction(
  private val userProfile: UserProfile
) : (Country) -> Unit {
  override fun invoke(country: Country) {
    userProfile.countryView()?.text = country.name
  }
}
