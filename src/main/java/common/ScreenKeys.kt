package common

/** The key under which data of this screen is cached; see [ScreenId.keyOf]. */
val ScreenId.key: String
    get() = ScreenId.keyOf(this)
