package f0

import androidx.fragment.app.Fragment
import extensions.indexArgument
import helpers.setArgName
import helpers.setArgText

/*
 * The text, font family and text size a screen is given, under [FragmentUtils] for the callers
 * that name them there; they are the screen arguments of helpers.setArgText, setArgName and setArgInt.
 */

/** Gives [fragment] the text [text]; see helpers.setArgText. */
fun FragmentUtils.setText(fragment: Fragment, text: String?) = fragment.setArgText(text)

/** Gives [fragment] the font family [familyName]; see helpers.setArgName. */
fun FragmentUtils.setFontFamily(fragment: Fragment, familyName: String?) = fragment.setArgName(familyName)

/** The text size [fragment] was given (helpers.setArgInt); -1 when none was given. */
fun FragmentUtils.textSize(fragment: Fragment): Int = fragment.indexArgument
