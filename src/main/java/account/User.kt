package account

import com.dorderio.app.model.Cache
import com.dorderio.app.model.FontFamily

/** The signed-in user, as far as what they own goes. */
object User {

    /** The user's own font families (those they uploaded or added), as last loaded; empty before. */
    val fontFamilies: List<FontFamily>
        get() = Cache.userFontFamilies.orEmpty()
}
