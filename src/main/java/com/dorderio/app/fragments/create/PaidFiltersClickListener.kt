/*
 * Click handler that dismisses the dialog in the shared reference, if any, and then starts the
 * upgrade flow from the search options' activity with a fixed reason text.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface
import android.view.View
import com.dorderio.app.utilities.upgradeTo
import com.dorderio.core.util.dismissSafely
import kotlin.jvm.internal.Ref

internal class PaidFiltersClickListener(private val ref: Ref.ObjectRef<DialogInterface?>, private val searchOptions: SearchOptions) : View.OnClickListener {
    override fun onClick(v: View?) {
        ref.element?.dismissSafely()
        searchOptions.activity().upgradeTo("Use paid images or filters", false, true)
    }
}
