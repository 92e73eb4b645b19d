/*
 * On a touch release, opens a selector dialog that lists each standard paper size as its title
 * plus width × height and unit, and consumes the event; other touch actions are not consumed.
 * Picking an entry fills the host's width and height fields. It fills the name field too when that
 * is empty or still holds a standard title. It then checks the unit radio button whose position
 * matches the unit's position in the cached list.
 */
package com.dorderio.app.activity.main

import android.view.MotionEvent
import android.view.View

import androidx.core.view.get

import helpers.formatNumber as formatSize
import resources.getString
import resources.getString as getStringFormatted

import com.dorderio.app.model.Cache
import com.dorderio.core.util.asDecimalNumberInput
import com.dorderio.core.util.createSelectorAlertBuilder
import com.dorderio.core.util.showDialogWithContentDescriptions as showContentDescriptions
import com.dorderio.core.util.textString
import com.dorderio.flyers.R

import logging.logException as logThrowable

import com.dorderio.app.model.StandardFormat as PaperSize

internal class StandardSizesTouchListener(
    private val creator: FormatFieldsHost,
    private val standardSizes: List<PaperSize>
) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return if (event.action == MotionEvent.ACTION_UP) {
            showContentDescriptions(creator.activity?.let { activity ->
                createSelectorAlertBuilder(
                    activity,
                    getString(R.string.select_common_paper_size),
                    standardSizes.map { getStringFormatted(R.string.s1_s2_in_brackets, it.title, (it.size.width.formatSize() + " × " + it.size.height.formatSize() + " " + it.unit)) }
                ) {
                    // it is the index of the chosen entry; it matches standardSizes because the
                    // labels were mapped from that list in order.
                    val ps = standardSizes[it]
                    val name = creator.nameField?.textString
                    // Only replace the name if the user has not typed a custom one
                    if (name.isNullOrEmpty() || standardSizes.any { it.title == name })
                        creator.nameField?.setText(ps.title)
                    creator.widthField?.setText(ps.size.width.toString().asDecimalNumberInput())
                    creator.heightField?.setText(ps.size.height.toString().asDecimalNumberInput())

                    try {
                        creator.unitGroup?.let { group ->
                            val units = Cache.customFonts
                            // The unit's position in Cache.customFonts is used as the child index
                            // in the radio group, so both must list units in the same order; when
                            // no unit matches, first throws, and the error is only logged.
                            val unit = units.first { it.name.equals(ps.unit, true) }
                            val index = units.indexOf(unit)
                            group.check(group[index].id)
                        }
                    } catch (t: Throwable) {
                        logThrowable(6, t)
                    }
                }
            })

            // Reports a click for the consumed release so click handling and accessibility still
            // see it.
            v.performClick()
            true
        } else
            false
    }
}
