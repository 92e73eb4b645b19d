package common

import android.content.Intent
import com.dorderio.core.fragment.ScreenFragment

/**
 * A screen the app can show: its name, position, title, the fragment it is made of and the intent
 * that reopens it. The Screen enum implements it.
 */
interface ScreenId {
    /** The screen's constant name, such as "USER_PROJECTS" */
    val name: String

    /** The screen's position among the screens */
    val ordinal: Int

    /** The title shown for the screen */
    val title: String

    /** A new fragment of the screen */
    fun create(): ScreenFragment

    /** An intent carrying the screen, for the activity that shows it */
    fun toIntent(): Intent

    companion object {
        /** The key under which data of [screen] is cached: its name */
        @JvmStatic
        fun keyOf(screen: ScreenId): String = screen.name

        /** Same as [keyOf] */
        @JvmStatic
        fun of(screen: ScreenId): String = keyOf(screen)

        /** Same as [keyOf] */
        @JvmStatic
        fun nameOf(screen: ScreenId): String = keyOf(screen)

        /** Same as [keyOf] */
        @JvmStatic
        fun forScreen(screen: ScreenId): String = keyOf(screen)
    }
}
