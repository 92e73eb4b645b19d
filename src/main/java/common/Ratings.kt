package common

/** The rating as the rating screens show it: its number */
val Int.ratingText: String
    get() = toString()
