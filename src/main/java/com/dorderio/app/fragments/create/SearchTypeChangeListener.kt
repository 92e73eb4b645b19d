/*
 * Handles a change of search type in the radio group. It saves the choice for this context,
 * refreshes the results in the foreground and dismisses the dialog if one is still referenced.
 */
package com.dorderio.app.fragments.create

import android.content.DialogInterface
import android.widget.RadioGroup
import com.dorderio.app.utilities.getPrefs
import com.dorderio.core.util.dismissSafely
import com.dorderio.flyers.R
import kotlin.jvm.internal.Ref
import common.put as putString

internal class SearchTypeChangeListener(private val ref: Ref.ObjectRef<DialogInterface?>, private val searchOptions: SearchOptions) : RadioGroup.OnCheckedChangeListener {
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Only the illustrations button picks the illustration search path; any other checked id
        // picks the image path.
        searchOptions.searchType = if (checkedId == R.id.rbIllustrations) "business/marketplace/search/Illustration" else "business/marketplace/search/Image"

        with(searchOptions) {
            getPrefs().putString("prefsKeyLastSearchTypeFor_$contextId", searchType)

            refreshResults(inBackground = false)
            ref.element?.dismissSafely()
        }
    }
}
