package dialog

import org.jetbrains.anko.AlertBuilder

/** Anko's dialog builder of any dialog type, as the project's dialog callbacks take it */
typealias DialogBuilder = AlertBuilder<*>
