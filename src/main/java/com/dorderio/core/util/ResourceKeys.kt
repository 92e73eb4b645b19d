@file:JvmName("HelpersKt")
@file:JvmMultifileClass

package com.dorderio.core.util

/**
 * The resource name an enum constant's [name] stands for: in lower case, its words kept apart by
 * underscores ("BRAND_ASSETS" gives "brand_assets", the id of the drawer's menu item).
 */
fun toResourceKey(name: String): String = name.lowerCaseLocaleIndependent()
