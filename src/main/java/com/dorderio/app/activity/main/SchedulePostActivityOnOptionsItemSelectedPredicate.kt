/*
 * Matches a design equal to the activity's scheduled post, which is read through the outer
 * listener at each call.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Design

/**
 * Predicate class.
 *
 */
class SchedulePostActivityOnOptionsItemSelectedPredicate(private val outer: SchedulePostActivityOnOptionsItemSelected1) : (Design) -> Boolean {
    override fun invoke(it: Design) = it == outer.activity.scheduledPost
}
