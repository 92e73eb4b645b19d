package ui

import common.ScreenId

/** A page of a pager screen: the screen it shows ([screen]) and its tab's title ([title]) */
class PagerPage(val screen: ScreenId, val title: String?)
