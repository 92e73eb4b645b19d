package com.dorderio.app.utilities

import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount
import com.dorderio.flyers.R
import resources.getString

/** The section of the user's own sizes ("CUSTOM_FORMATS"), listing [formats] */
fun createCategory(formats: List<CachedAccount>): AccountInfo = AccountInfo().apply {
    key = "CUSTOM_FORMATS"
    title = getString(R.string.my_formats)
    this.formats = formats
}
