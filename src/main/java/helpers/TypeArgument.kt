package helpers

import androidx.fragment.app.Fragment
import fragmentutil.argumentIndex

/**
 * The number this screen was given with [setArgInt], read as the ordinal of the kind of item it
 * lists (a brand kit asset type, for example); -1 when none was given.
 */
fun Fragment.typeArgument(): Int = argumentIndex
