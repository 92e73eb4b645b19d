/*
 * The completion callback for SetupUserType's submit. It logs the chosen general use as its
 * lowercase name and fires the setup-start incentive. It then opens the projects dialog for
 * PERSONAL and the business dialog for every other type.
 */
package com.dorderio.app.fragments.tour

import analytics.Analytics
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.Incentive
import com.dorderio.app.model.UserType
import com.dorderio.core.util.nameLowerCase
import com.dorderio.app.model.invoke
import setup.SetupUserType

/**
 * @suppress
 */
class SetupUserTypeSubmit2(
    private val owner: SetupUserType,
    private val selection: UserType
) : Function0<Unit> {
    override fun invoke() {
        Analytics.logEvent("dorderio_general_use", mapOf("value" to selection.nameLowerCase))
        Incentive.SETUP_START()
        owner.showDialog(if (selection == UserType.PERSONAL) DialogScreen.SETUP_PROJECTS else DialogScreen.SETUP_BUSINESS)
    }
}
