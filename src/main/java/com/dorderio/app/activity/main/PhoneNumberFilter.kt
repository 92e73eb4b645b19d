/*
 * Normalizes phone input into a plus-prefixed form with single spaces and at most 15 digits.
 */
package com.dorderio.app.activity.main


class PhoneNumberFilter(
    private val invalidCharacterRegex: Regex,
    private val spaceReductionRegex: Regex
) : (String) -> String {
    /**
     * A lone plus clears the field, and an empty result gets no plus.
     */
    override fun invoke(s: String) =
        if (s == "+") ""
        else invalidCharacterRegex.replace(s, " ").replace(spaceReductionRegex, " ").removePrefix(" ").let { number ->
            var result = number
            // Keep at most 15 digits
            while (result.count { it.isDigit() } > 15)
                result = result.dropLast(1)

            if (result.isNotEmpty())
                "+$result"
            else
                result
        }
}
