/*
 * Handles the company load result. A null company marks the error flag and the second argument is
 * ignored. The loaded flag is then set and completion rechecked.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref

internal class CompanyLoadedCallback(private val error: Ref.BooleanRef, private val companyLoaded: Ref.BooleanRef, private val checkCompletion: CheckCompletion) : (Any?, Any?) -> Unit {
    override operator fun invoke(company: Any?, ignore: Any?) {
        if (company == null)
            error.element = true

        companyLoaded.element = true

        checkCompletion.complete()
    }
}
