package fragmentutil

import androidx.fragment.app.Fragment
import extensions.indexArgument

/** The number this screen was given (helpers.setArgInt); -1 when none was given. */
val Fragment.argumentIndex: Int
    get() = indexArgument
