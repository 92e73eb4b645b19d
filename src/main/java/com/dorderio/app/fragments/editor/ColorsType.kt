package com.dorderio.app.fragments.editor

/**
 * Where a colour offered by the colour pickers comes from. The colour picker screens pass the
 * ordinal on as the "index" argument, so the order of the constants is part of that contract.
 */
enum class ColorsType {
    /** The "no colour" (transparent) choice. */
    NONE,
    /** The colour wheel, where any colour can be made. */
    CUSTOM,
    /** Colours picked lately (see `getRecentColors`). */
    RECENT,
    /** Colours the design already uses. */
    DESIGN,
    /** Colours taken from the images of the design. */
    EXTRACTED,
    /** Colours of the user's brand kit. */
    USER_ASSETS,
    /** Colours of the company's brand kit. */
    COMPANY_ASSETS,
    /** Colours the design's restrictions offer for an element. */
    OPTIONS,
    /** The standard colours every picker offers. */
    DEFAULT;

    /**
     * Whether picking a colour of this kind adds it to the recent colours: "no colour" is not a
     * colour, and the colour wheel reports its own pick.
     */
    val isRecordable: Boolean
        get() = this != NONE && this != CUSTOM

    companion object {
        /**
         * The standard colours: black to white, then one row of full and one of light tones for
         * each hue.
         */
        private val DEFAULT_COLORS = intArrayOf(
            0xFF000000.toInt(), 0xFF424242.toInt(), 0xFF757575.toInt(), 0xFFBDBDBD.toInt(), 0xFFEEEEEE.toInt(), 0xFFFFFFFF.toInt(),
            0xFFD32F2F.toInt(), 0xFFF44336.toInt(), 0xFFE91E63.toInt(), 0xFF9C27B0.toInt(), 0xFF673AB7.toInt(), 0xFF3F51B5.toInt(),
            0xFF2196F3.toInt(), 0xFF03A9F4.toInt(), 0xFF00BCD4.toInt(), 0xFF009688.toInt(), 0xFF4CAF50.toInt(), 0xFF8BC34A.toInt(),
            0xFFCDDC39.toInt(), 0xFFFFEB3B.toInt(), 0xFFFFC107.toInt(), 0xFFFF9800.toInt(), 0xFFFF5722.toInt(), 0xFF795548.toInt(),
            0xFFFFCDD2.toInt(), 0xFFF8BBD0.toInt(), 0xFFE1BEE7.toInt(), 0xFFD1C4E9.toInt(), 0xFFC5CAE9.toInt(), 0xFFBBDEFB.toInt(),
            0xFFB2EBF2.toInt(), 0xFFB2DFDB.toInt(), 0xFFC8E6C9.toInt(), 0xFFF0F4C3.toInt(), 0xFFFFF9C4.toInt(), 0xFFFFE0B2.toInt()
        )

        /** The standard colours, as opaque Android colours. */
        @JvmStatic
        fun defaultColors(): List<Int> = DEFAULT_COLORS.toList()

        /** The standard colours; see [defaultColors]. */
        @JvmStatic
        fun getDefaultColors(): List<Int> = defaultColors()
    }
}
