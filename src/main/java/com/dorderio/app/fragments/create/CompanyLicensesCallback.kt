/*
 * Handles the company-license load result. A false result marks the shared error flag, then the
 * loaded flag is set and completion is rechecked.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref

internal class CompanyLicensesCallback(private val error: Ref.BooleanRef, private val companyLicensesLoaded: Ref.BooleanRef, private val checkCompletion: CheckCompletion) : (Any?) -> Unit {
    override operator fun invoke(added: Any?) {
        if (!(added as Boolean))
            error.element = true

        companyLicensesLoaded.element = true

        checkCompletion.complete()
    }
}
