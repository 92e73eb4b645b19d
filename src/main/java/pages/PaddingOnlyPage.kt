package pages

/**
 * A tour page that keeps clear of the system bars through its padding only, even where its root
 * view has margins (TourPage's window insets).
 */
interface PaddingOnlyPage
