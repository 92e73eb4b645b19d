package helpers

import androidx.fragment.app.Fragment
import extensions.args
import extensions.setIndexArgument

/*
 * The plain arguments a screen is given by the one who opens it: a number (kept as the screen's
 * index argument, see [setIndexArgument]), a text and a name. The screens read them back with
 * fragments.argPreviewText, fragments.argFontFamily and fragmentutil.argumentIndex.
 */

/** The argument the text given with [setArgText] is kept under. */
const val TEXT_ARGUMENT_KEY = "argText"

/** The argument the name given with [setArgName] is kept under. */
const val NAME_ARGUMENT_KEY = "argName"

/** Gives this screen the number [value] (such as the ordinal of a content type), as its index argument. */
fun Fragment.setArgInt(value: Int) = setIndexArgument(this, value)

/** Gives this screen the text [text] (such as the text of the element it edits). */
fun Fragment.setArgText(text: String?) {
    args.putString(TEXT_ARGUMENT_KEY, text)
}

/** Gives this screen the name [name] (such as the font family of the element it edits). */
fun Fragment.setArgName(name: String?) {
    args.putString(NAME_ARGUMENT_KEY, name)
}
