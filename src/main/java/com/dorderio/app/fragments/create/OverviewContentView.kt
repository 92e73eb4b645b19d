package com.dorderio.app.fragments.create

import android.view.View

/** The view holding the overview's content, its list among it: the screen's view (once it has one) */
val TemplatesOverview.contentView: View
    get() = requireView()
