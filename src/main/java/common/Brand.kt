package common

import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isDorderioFlyr
import com.dorderio.flyers.R
import config.AppInfo
import resources.getString

/** The brand the app is sold under, as its texts name it. */
enum class Brand {
    /** The brand of this build */
    CURRENT;

    /** The app's name as the user sees it ([AppInfo.appName]) */
    fun appName(): String = AppInfo.appName()

    /** The qualities a new video is assembled at, as a JPEG quality in percent ([percent]) */
    enum class Quality(val percent: Int) {
        /** The quality a video has when nobody set one (90) */
        STANDARD(90)
    }

    companion object {
        /** The app's name as the user sees it, of the brand of this build; see [Brand.appName] */
        fun appName(): String = CURRENT.appName()

        /**
         * The name of the app's paid plan as its texts name it: the app's name and "Premium" in the
         * flyers app itself, "Pro" in the others
         */
        fun proName(): String =
            appName() + ' ' + getString(if (isDorderioFlyr && !isAppFlavorSet) R.string.premium else R.string.pro)
    }
}
