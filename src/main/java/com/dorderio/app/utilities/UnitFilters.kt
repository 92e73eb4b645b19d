package com.dorderio.app.utilities

import com.dorderio.app.model.Cache
import com.dorderio.app.model.UnitFilter

/** The sizes the format lists show: the unit filter chosen ([Cache.unitFilter]), else the one of the user's country ([UnitFilter.AUTO]). */
fun currentUnitFilter(): UnitFilter = Cache.unitFilter ?: UnitFilter.AUTO
