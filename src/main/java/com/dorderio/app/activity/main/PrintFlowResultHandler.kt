/*
 * Handles the result of opening the print flow for the editor. It first checks that each requested
 * print page still matches the print order by page id. If they all match, it switches the editor
 * into the print-step layout: it consumes the page request, relabels the buttons, hides the
 * editing bars, disables editing, stretches the app bar and shows the IMAGES step. Otherwise it
 * logs the inconsistency when a project and an order exist, then shows an error snackbar whose
 * action restarts the print flow.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.widget.NestedScrollView
import com.dorderio.core.base.postDelayed as runOnViewDelayed
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject
import resources.color as getColorRes
import resources.getString as getStringRes
import resources.getString as formatResWith

class PrintFlowResultHandler(
    private val editor: DesignEditorActivity,
    private val printOrderPages: List<Long>?,
    private val printPages: IntArray
) : (JSONObject, JSONArray, String) -> Unit {

    override fun invoke(joDocument: JSONObject, jaImages: JSONArray, snackbarAction: String) {
        Logger.d("editor.printing.opened: $joDocument")

        val project = editor.project

        if (project != null && printOrderPages != null) {
            val printPageIndices = printPages.asSequence()

            // Pairs of position in the print order and page index in the project
            val printPagesInvalid = printPageIndices.mapIndexed { index, printPageIndex ->
                index to printPageIndex
            }.any { (portIndex, localIndex) ->
                val requested = printOrderPages.getOrNull(portIndex) ?: return@any true
                val actualPage = editor.project!!.pages.getOrNull(localIndex) ?: return@any true
                val actual = actualPage.pageId
                requested != actual
            }

            if (!printPagesInvalid) {
                // Once validated, the page request is dropped from both the editor and the
                // launching intent.
                editor.printPages = null
                editor.intent.removeExtra("argPrintPages")

                editor.parseBleedMargins(joDocument)
                editor.findViewById<NestedScrollView>(R.id.nsvExpandFakeScrollView).visibility = View.GONE

                editor.findViewById<ImageView>(R.id.bCancel).setImageResource(R.drawable.ic_keyboard_arrow_start_24dp)

                editor.findViewById<TextView>(R.id.tvCancel).setText(R.string.back)

                // A single page gets the done icon and label; any other count gets the forward
                // arrow and "next".
                editor.findViewById<ImageView>(R.id.bAccept).setImageResource(
                    if (printPages.size == 1) R.drawable.ic_done_24dp else R.drawable.ic_keyboard_arrow_end_24dp
                )

                editor.findViewById<TextView>(R.id.tvAccept).setText(
                    if (printPages.size == 1) R.string.done else R.string.next
                )

                // Cancel is configured above but kept hidden at this step.
                editor.findViewById<ImageView>(R.id.bCancel).visibility = View.INVISIBLE
                editor.findViewById<TextView>(R.id.tvCancel).visibility = View.INVISIBLE

                // Places the coordinator between the action bar and the title. This only happens
                // when its params are RelativeLayout params; otherwise they stay unchanged.
                editor.coordinatorLayout?.layoutParams?.apply {
                    (this as? RelativeLayout.LayoutParams)?.apply {
                        addRule(RelativeLayout.ABOVE, R.id.rlEditorAction)
                        addRule(RelativeLayout.BELOW, R.id.tvEditorActionTitle)
                    }
                }

                editor.findViewById<RelativeLayout>(R.id.rlEditorActionDetailed).visibility =
                    if (editor.shouldShowActionDetails()) View.VISIBLE else View.GONE

                editor.findViewById<TextView>(R.id.tvEditorActionTitle).setText(R.string.get_print_ready)
                // The get_print_ready title shows first and is replaced after 300 ms, posted on
                // the title view.
                editor.findViewById<TextView>(R.id.tvEditorActionTitle).runOnViewDelayed(300) {
                    editor.updatePrintStepTitle()
                }
                editor.findViewById<LinearLayout>(R.id.llEditorRightBar).visibility = View.GONE
                editor.findViewById<RelativeLayout>(R.id.rlEditorLeftBar).visibility = View.GONE
                editor.findViewById<LinearLayout>(R.id.llEditorBottomBar).visibility = View.GONE

                editor.setEditorEnabled(false)
                // Changing layoutParams height has no effect until requestLayout is called.
                editor.appBarLayout?.layoutParams?.height = editor.rootHeight
                editor.appBarLayout?.requestLayout()
                editor.showPrintStep(DesignEditorActivity.PrintStep.IMAGES)

                // Skips the error path below.
                return
            }
        }

        // Reaching this point with both present means the page check failed. The message reads,
        // for example, "Requested p2, p0, but ordering 11, 7".
        if (editor.project != null && printOrderPages != null) {
            Logger.logException(
                Exception(
                    "Print page inconsistency: Requested ${printPages.joinToString { "p$it" }}, " +
                            "but ordering ${printOrderPages.joinToString()}"
                )
            )
        }

        // isOrderPrintAvailable chooses the message. When it is false, no retry label is passed.
        val retry = editor.isOrderPrintAvailable
        editor.showSnackbar(
            formatResWith(
                if (retry) R.string.tap_to_try_again else R.string.please_try_again_soon,
                StringBuilder().append(getStringRes(R.string.terrible_failure)).append('\n')
            ),
            textColor = editor.getColorRes(R.color.error),
            actionText = if (retry) getStringRes(R.string.retry) else null
        ) {
            editor.startPrintFlow()
        }
    }
}
