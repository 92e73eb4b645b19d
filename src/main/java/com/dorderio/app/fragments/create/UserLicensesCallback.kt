/*
 * Handles the user-license load result. A false result marks the shared error flag, then the
 * loaded flag is set and completion is rechecked.
 */
package com.dorderio.app.fragments.create

import kotlin.jvm.internal.Ref

internal class UserLicensesCallback(private val error: Ref.BooleanRef, private val userLicensesLoaded: Ref.BooleanRef, private val checkCompletion: CheckCompletion) : (Any?) -> Unit {
    override operator fun invoke(added: Any?) {
        if (!(added as Boolean))
            error.element = true

        userLicensesLoaded.element = true

        checkCompletion.complete()
    }

}
