package common

/** The key this dialog is known by in fragment tags and logs: its constant name; see [DialogFactory.name]. */
val DialogFactory.key: String
    get() = name
