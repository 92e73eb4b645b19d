package tours

/**
 * A tour page that reaches down behind the navigation bar: the bottom window inset is not applied
 * to it (TourPage's window insets).
 */
interface NoBottomInsetPage
