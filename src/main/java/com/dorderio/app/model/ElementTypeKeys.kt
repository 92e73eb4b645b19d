package com.dorderio.app.model

/**
 * The key the text editor reads this type's restrictions under: the text's ("text") for every kind
 * of text, else the type's own [ElementType.getKey].
 */
val ElementType.inTextEditor: String
    get() = if (isText) ElementType.text.inEditor else key
