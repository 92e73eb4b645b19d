package navigation

import resources.appContext
import common.ScreenId
import java.util.Locale

/** The kind of the app's Screen enum: its screens are [ScreenId]s */
interface ScreenType : ScreenId

/** The titles of screens */
class ScreenTitles {
    companion object {
        /**
         * The title of [screen]: the string resource named like the screen in lower case (such as
         * "user_projects") when there is one, else its name in words ("User projects").
         */
        fun titleOf(screen: ScreenId): String {
            val key = screen.name.lowercase(Locale.US)
            val context = appContext
            val id = context.resources.getIdentifier(key, "string", context.packageName)

            return if (id != 0)
                context.getString(id)
            else
                key.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }
        }
    }
}
