/*
 * Matches targets equal to the one given at construction, using the target type's equals.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.SocialTarget

/**
 * Predicate class.
 *
 */
class SchedulePostActivityOnTargetsAddedOrUpdatedPredicate(private val target: SocialTarget) : (SocialTarget) -> Boolean {
    override fun invoke(it: SocialTarget) = it == target
}
