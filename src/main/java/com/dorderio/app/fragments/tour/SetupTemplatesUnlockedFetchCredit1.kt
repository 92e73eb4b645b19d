/*
 * A callback for SetupTemplatesUnlocked that receives an optional credit difference. If a diff is
 * present and saved available actions exist in default prefs, the diff is given at once. If a diff
 * is present but none are saved, the actions are fetched first, and the diff is given only when
 * the fetch reports success; otherwise an error is shown. A null diff shows an error only while
 * the owner is displayed.
 */
package com.dorderio.app.fragments.tour

import common.defaultPrefs
import common.getObject as implicit
import com.dorderio.app.utilities.fetchAvailableActions
import com.google.gson.reflect.TypeToken
import extensions.isShowing as isDisplayed
import com.dorderio.app.model.AvailableAction
import setup.SetupTemplatesUnlocked
import extensions.lifecycleActivity

/**
 * @suppress
 */
class SetupTemplatesUnlockedFetchCredit1(private val owner: SetupTemplatesUnlocked) : Function1<Int?, Unit> {
    override fun invoke(diff: Int?) {
        if (diff != null && defaultPrefs().implicit(
                "prefsKeyAvailableActions",
                object : TypeToken<HashSet<AvailableAction>>() {}
            ).isNotEmpty()
        ) {
            owner.give(diff)
        } else if (diff != null) {
            (owner.lifecycleActivity)?.fetchAvailableActions {
                if (it)
                    owner.give(diff)
                else
                    owner.error()
            }
        } else if (owner.isDisplayed) {
            owner.error()
        } // else no-op
    }
}
