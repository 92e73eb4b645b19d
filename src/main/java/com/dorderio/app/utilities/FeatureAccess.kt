package com.dorderio.app.utilities

/**
 * True when the user may use [feature] of the active company (`assets_view`, `assets_manage` …):
 * always when their membership doesn't limit them ([isLimitedUser]), else when it grants the
 * feature ([hasPermission]).
 */
fun isFeatureEnabled(feature: String): Boolean = !isLimitedUser() || hasPermission(feature)
