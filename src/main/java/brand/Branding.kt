package brand

import common.Brand

/**
 * The branding of this build as its screens show it: the app's name ([Brand.appName]). Java reads
 * it as `Branding.current.getAppName()`.
 */
class Branding private constructor(private val brand: Brand) {

    /** The app's name as the user sees it; see [Brand.appName] */
    val appName: String
        get() = brand.appName()

    companion object {
        /** The branding of this build ([Brand.CURRENT]) */
        @JvmField
        val current = Branding(Brand.CURRENT)
    }
}
