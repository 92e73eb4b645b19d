/*
 * Hides the progress bar and applies the loaded typeface, which may be null, but only if the
 * holder is still at the captured position.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Typeface
import android.view.View

internal class ViewHolderBindTextTypeface(private val holder: Layers.ViewHolder, private val position: Int) : (Typeface?) -> Unit {
    override fun invoke(tf: Typeface?) {
        if (holder.bindingAdapterPosition == position) {
            holder.progressBar.visibility = View.GONE
            holder.textField.typeface = tf
        }
    }
}
