/*
 * Handles a theme-setup response by hiding the setup screen's progress indicator, and returns true
 * for every response.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import api.AnyApiResponse as ApiResponse
import setup.SetupAppTheme

class SetupAppThemeSubmit1(val setupAppTheme: SetupAppTheme) : (ApiResponse) -> Boolean {
    override fun invoke(response: ApiResponse): Boolean {
        setupAppTheme.setProgressVisibility(View.GONE)
        return true
    }
}
