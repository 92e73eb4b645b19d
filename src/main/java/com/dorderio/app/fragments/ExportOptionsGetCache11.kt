/*
 * Predicate matching an App whose name equals formatId, ignoring case. It throws if formatId is
 * null.
 */
package com.dorderio.app.fragments

import com.dorderio.app.utilities.App

class ExportOptionsGetCache11(
  private val formatId: String?
) : Function1<App, Boolean> {
    override fun invoke(app: App): Boolean = formatId!!.equals(app.name, ignoreCase = true)
}
