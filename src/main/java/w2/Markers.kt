package w2

/**
 * The marker type of synthetic constructors that only the class's own companion calls: it keeps
 * them apart from the public ones (Kotlin's DefaultConstructorMarker under its shortened name).
 */
class f_2 private constructor()
