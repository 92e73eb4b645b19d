/*
 * Stores the lowercased name of the default unit under paper_measure_unit in the outer lambda's
 * user preferences whenever the response has a body, whatever its status code.
 */
package com.dorderio.app.utilities

import api.AnyApiResponse as ApiResponse
import com.dorderio.app.model.UnitFilter
import com.dorderio.core.util.nameLowerCase
import common.put as putString

class UserDetailsCallback(
        private val outer: FetchUserDetailsLambda,
        private val defaultUnit: UnitFilter
) : (ApiResponse) -> Unit {

    override fun invoke(response: ApiResponse) {
        if (response.body != null) {
            // Save default unit in user specific preferences
            outer.userPrefs.putString("paper_measure_unit", defaultUnit.nameLowerCase())
        }
    }
}
