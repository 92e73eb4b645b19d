/*
 * Delivers an already resolved Language to the fetch context's callback when invoked with a
 * context.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.model.Language
import org.jetbrains.anko.AnkoAsyncContext

class FetchLanguageResult(
  private val language: Language,
  private val fetchContext: FetchLanguageContext,
  private val asyncContext: AnkoAsyncContext<*>
) : (Context) -> Unit {

  override fun invoke(it: Context) {
    fetchContext.callback(language)
  }
}
