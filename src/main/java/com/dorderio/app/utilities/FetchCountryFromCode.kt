/*
 * Passes the callback a Country holding the upper-cased code and a display name, with "AP"
 * special-cased.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.app.model.Country
import java.util.Locale

class FetchCountryFromCode(private val fetchContext: FetchCountryContext) : (Context) -> Unit {

  override fun invoke(it: Context) {
    fetchContext.callback(
      Country(
        upperCaseLocaleIndependent(fetchContext.code),
        if (upperCaseLocaleIndependent(fetchContext.code) == "AP") {
          "Asia/Pacific Region"
        } else {
          // A Locale with an empty language and this region gives the country name in the default
          // locale's language.
          Locale("", upperCaseLocaleIndependent(fetchContext.code)).displayCountry
        }
      )
    )
  }
}
