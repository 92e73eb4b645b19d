package com.dorderio.app

/**
 * The position among the [com.dorderio.app.utilities.RedirectTarget]s of the target the redirect
 * opens (the intent's "index"); -1 when the intent names none and carries a link instead.
 */
val RedirectActivity.index: Int
    get() = intent.getIntExtra("index", -1)

/** The id the redirect target opens (the intent's "item"); null when there is none */
val RedirectActivity.itemKey: String?
    get() = intent.getStringExtra("item")
