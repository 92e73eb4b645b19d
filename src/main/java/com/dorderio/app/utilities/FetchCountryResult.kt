/*
 * Delivers an already resolved Country to the fetch context's callback when invoked.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Country
import org.jetbrains.anko.AnkoAsyncContext

class FetchCountryResult(
  private val country: Country,
  private val fetchContext: FetchCountryContext,
  private val asyncContext: AnkoAsyncContext<*>
) : (Context) -> Unit {

  override fun invoke(it: Context) {
    fetchContext.callback(country)
  }
}
