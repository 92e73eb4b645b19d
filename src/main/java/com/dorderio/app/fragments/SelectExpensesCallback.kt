/*
 * Marks the expenses load finished and records failure and whether owned templates changed into
 * the shared refs. It then reruns the completion check.
 */
package com.dorderio.app.fragments

import kotlin.jvm.internal.Ref

class SelectExpensesCallback(
  private val error: Ref.BooleanRef,
  private val ownedTemplatesHaveChanged: Ref.BooleanRef,
  private val expensesLoaded: Ref.BooleanRef,
  private val completionCheck: SelectCompletionCheck
) : (Boolean, Boolean) -> Unit {

  override fun invoke(success: Boolean, ownedTemplatesHaveChanged: Boolean) {
    if (!success)
      error.element = true

    this.ownedTemplatesHaveChanged.element = ownedTemplatesHaveChanged

    expensesLoaded.element = true
    completionCheck()
  }
}
