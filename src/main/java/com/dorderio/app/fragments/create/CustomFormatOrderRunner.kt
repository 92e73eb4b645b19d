/*
 * Fetches sizes, hides progress, then opens the format order screen for a result, or shows an
 * error.
 */
package com.dorderio.app.fragments.create

import com.dorderio.app.activity.main.FormatOrderActivity
import com.dorderio.app.utilities.toastCheckConnectionOrError as showError
import intents.createIntent

suspend fun TemplatesOverview.runCustomFormatOrder() {
    val result = sizeRepository.fetchSizes()
    // This runs before the success check, so progress is reset on both outcomes.
    setProgressVisibility(8)
    if (result.success) {
        val intent = activity?.let { activity -> createIntent(activity, FormatOrderActivity::class.java) }
        if (intent != null)
            startActivityForResult(intent, 6001)
    } else
        showError()
}
