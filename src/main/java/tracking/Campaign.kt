package tracking

import com.dorderio.app.utilities.MicroApp

/** The campaigns the template lists follow, by the formats each one covers. */
enum class Campaign {
    /** Everything that can be printed: the formats of the apps with printable formats */
    PRINTABLES;

    /** The keys of the formats this campaign covers; null when it covers none */
    fun formats(): List<String>? = when (this) {
        PRINTABLES -> MicroApp.values().filter { it.hasPrintableFormats }.flatMap { it.formatIds.asList() }.distinct()
    }.takeIf { it.isNotEmpty() }
}
