/*
 * Wraps a callback as a no-argument function and runs it unchanged when invoked.
 */
package com.dorderio.app.activity.main

internal class ClearShoppingCartAction(private val andDo: () -> Unit) : () -> Unit {
  override fun invoke() {
    andDo()
  }
}
