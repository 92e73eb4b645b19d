/*
 * Marks the credit load finished, flags failure when no credit arrived, then reruns the shared
 * completion check.
 */
package com.dorderio.app.fragments

import kotlin.jvm.internal.Ref

class SelectCreditCallback(
  private val error: Ref.BooleanRef,
  private val creditLoaded: Ref.BooleanRef,
  private val completionCheck: SelectCompletionCheck
) : (Int?) -> Unit {
  override fun invoke(credit: Int?) {
    if (credit == null)
      error.element = true

    creditLoaded.element = true
    completionCheck()
  }
}
