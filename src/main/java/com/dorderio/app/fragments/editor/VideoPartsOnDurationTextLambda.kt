/*
 * Attaches the duration formatter as a text replacer on the field and discards its result.
 */
package com.dorderio.app.fragments.editor

import android.widget.EditText
import com.dorderio.core.util.addTextReplacer

internal object VideoPartsOnDurationTextLambda : (EditText) -> Unit {
  override fun invoke(tilVideoPartDuration: EditText) =

    tilVideoPartDuration.addTextReplacer(VideoPartsOnDurationFormatLambda).let { }
}
