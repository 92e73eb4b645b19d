package extensions

import androidx.fragment.app.Fragment

/** The id of the project this screen is about (its "argProjectId" argument), or null when it has none */
val Fragment.projectId: String?
    get() = arguments?.getString("argProjectId")
