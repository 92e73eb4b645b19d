/*
 * Holds three shared BooleanRef flags that separate load callbacks set before calling tryLoad. Any
 * call that finds all three set calls loadEditor with the passed-in url.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

class DesignEditorActivityLoadEditor1(
    val activity: DesignEditorActivity,
    val loadedUser: Ref.BooleanRef,
    val loadedUserFonts: Ref.BooleanRef,
    val loadedCompanyFonts: Ref.BooleanRef,
    val passedInUrl: String?
) : () -> Boolean {

    override fun invoke(): Boolean {
        return tryLoad()
    }

    // Loads the editor once the user and both font sets are ready
    fun tryLoad(): Boolean {
        // Locking on the activity makes the counter update and the flag check one step across
        // concurrent callbacks.
        synchronized(activity) {
            // Progress rises by two on every attempt, even when loading cannot happen yet.
            activity.maxRetryCount += 2
            activity.updateProgress(activity.maxRetryCount)
            if (loadedUser.element && loadedUserFonts.element && loadedCompanyFonts.element) {
                activity.loadEditor(passedInUrl)
                return true
            }

            return false
        }
    }
}
