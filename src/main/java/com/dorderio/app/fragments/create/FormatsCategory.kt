package com.dorderio.app.fragments.create

import com.dorderio.app.model.AccountInfo

/** The section whose formats this page shows ([Formats.formatCategory]) */
val Formats.category: AccountInfo?
    get() = formatCategory
