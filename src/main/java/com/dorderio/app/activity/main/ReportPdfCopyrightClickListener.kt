package com.dorderio.app.activity.main

import analytics.Analytics
import android.view.View
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackForm

class ReportPdfCopyrightClickListener(val activity: DesignEditorActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        Analytics.logEvent("Report PDF copyright infringement")

        // Pages are 1-based; fall back to the page number when no page matches
        val pageId = activity.project?.pages?.getOrNull(activity.currentPage - 1)?.id ?: activity.currentPage.toLong()

        // Example: currentPage 3 reads pages[2]. With no project or no page there, page id 3 is
        // sent.
        activity.showFeedbackForm(Support.COPYRIGHT, true, confirm = true, onSubmit = ReportPdfOnSubmit(this, pageId))
    }
}
