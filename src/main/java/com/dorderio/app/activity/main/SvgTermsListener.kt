/*
 * Writes the checkbox state into a shared BooleanRef for its holder to read later.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class SvgTermsListener(
    private val acceptedSvgTerms: Ref.BooleanRef
) : (Boolean) -> Unit {
    override fun invoke(isChecked: Boolean) {
        acceptedSvgTerms.element = isChecked
    }
}
