package dialog

import androidx.appcompat.app.AlertDialog
import org.jetbrains.anko.AlertBuilder

/** Anko's builder of an alert dialog, as the project's dialog callbacks that show it take it */
typealias AlertDialogBuilder = AlertBuilder<out AlertDialog>
