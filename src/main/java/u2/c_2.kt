@file:Suppress("ClassName", "FunctionName")

package u2

import com.dorderio.app.model.EditorElement
import logging.logDebug
import java.io.File

/** Two editor helpers under their shortened names, for the callers that name them so. */
object c_2 {
    /** Logs which elements the editor has selected now ([selection]), by type and id. */
    @JvmStatic
    fun S(selection: List<EditorElement>) {
        logDebug("Editor selection: " + selection.joinToString { "${it.type.name}:${it.id}" })
    }

    /** The path of [file], from which its MIME type is read (by its extension). */
    @JvmStatic
    fun T(file: File): String = file.path
}
