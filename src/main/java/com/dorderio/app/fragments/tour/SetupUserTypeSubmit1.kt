/*
 * The success callback for SetupUserType's submit: it hides the progress bar and returns true
 * whatever the response holds.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import api.AnyApiResponse as ApiResponse
import setup.SetupUserType

/**
 * @suppress
 */
class SetupUserTypeSubmit1(private val owner: SetupUserType) : Function1<ApiResponse, Boolean> {
    override fun invoke(response: ApiResponse) = true.also { owner.setProgressBarVisibility(View.GONE) }
}
