package f3

/** Kotlin standard library string calls (kotlin.text) under their shortened names */
object i_2 {
    /** [removePrefix] */
    @JvmStatic
    fun i0(string: String, prefix: CharSequence): String = string.removePrefix(prefix)

    /** [removeSuffix] */
    @JvmStatic
    fun k0(string: String, suffix: CharSequence): String = string.removeSuffix(suffix)

    /** [removeSurrounding] */
    @JvmStatic
    fun l0(string: String, delimiter: CharSequence): String = string.removeSurrounding(delimiter)

    /**
     * [substringAfterLast] with its optional argument: [missingDelimiterValue] is used unless bit 2
     * of [defaults] is set, in which case the whole string is returned when [delimiter] is missing.
     */
    @JvmStatic
    fun D0(string: String, delimiter: Char, missingDelimiterValue: String?, defaults: Int): String =
        string.substringAfterLast(delimiter, if (defaults and 2 != 0 || missingDelimiterValue == null) string else missingDelimiterValue)
}
