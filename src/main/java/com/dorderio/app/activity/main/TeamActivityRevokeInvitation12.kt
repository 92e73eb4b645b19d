/*
 * Turns a cache entry into its project list so that all cached projects flatten into one sequence.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Project

internal object TeamActivityRevokeInvitation12 : (Map.Entry<*, List<Project>>) -> List<Project> {
    override fun invoke(it: Map.Entry<*, List<Project>>) = it.value
}
