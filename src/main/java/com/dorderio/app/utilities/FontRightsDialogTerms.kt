/*
 * Dialog handler that shows a toast on the context's activity saying the terms must be accepted to
 * proceed.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.flyers.R

class FontRightsDialogTerms(
  private val context: FontRightsDialogContext
) : (DialogInterface) -> Unit {

  override fun invoke(it: DialogInterface) {
    context.activity.showContextToastRes(R.string.terms_must_be_accepted_to_proceed)
  }
}
