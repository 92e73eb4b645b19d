package com.dorderio.app.fragments.tour

import com.dorderio.app.model.AccountInfo
import com.dorderio.app.model.CachedAccount

/** The formats of the group ([AccountInfo.formats]), as the format pages read them */
val AccountInfo.json: List<CachedAccount>
    get() = formats
