package shared

/**
 * A format whose PDF import is still pending, carried as an import event's extra. It remembers
 * whether the user has already been warned that leaving cancels the import.
 */
class Format {
    /** The user has been warned that the pending import is cancelled on leaving. */
    var warnedCancellation: Boolean = false
}
