package com.dorderio.app.fragments.library

import menus.ActionPopupMenu

/** Titles the items of the ids with the string resources paired with them; see [ActionPopupMenu.overrideTitles]. */
fun ActionPopupMenu.setTitles(vararg titles: Pair<Int, Int>) = overrideTitles(*titles)
