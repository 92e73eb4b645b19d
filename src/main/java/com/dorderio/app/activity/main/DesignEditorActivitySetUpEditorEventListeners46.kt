/*
 * Processes an image quality result during printing and decides whether to stop, move to the next
 * ordered page or finish. Each object in args records an id and its acceptability in a map, and
 * the page passes only if every recorded flag is true. A failing page posts
 * cmdCheckImageQualityFinished at once. A passing page is located in the print order's pageIds to
 * pick the next page or the final step, and the retry and the delayed move to BLEED are handed to
 * the run1 and run2 callbacks.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.core.base.runDelayed
import com.dorderio.flyers.R
import resources.getString as appRsString
import resources.color as getColor
import logging.Logger2 as Logger
import org.json.JSONArray
import org.json.JSONObject

class DesignEditorActivitySetUpEditorEventListeners46(val editor: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(json: JSONObject?, args: JSONArray?, callback: String?) {
        with (editor) {
            if (printStep == DesignEditorActivity.PrintStep.IMAGES) {
                bleedShown = true
                Logger.logDebug("editor.printing.imagesQualityChecked: $args")
                val acceptableSvgIds = mutableMapOf<String, Boolean>()
                // args is asserted non-null, so a missing list throws here; a repeated id keeps
                // its last flag, and an empty list leaves the map empty, which counts as passed.
                args!!.forEachJsonObject(DesignEditorActivitySetUpEditorEventListeners46_1(acceptableSvgIds))
                // Passed only when every checked image is acceptable
                val passed = acceptableSvgIds.all { it.value }
                setPrintStatus(passed)

                if (!passed)
                    Event("cmdCheckImageQualityFinished", passed = passed).post(0L)
                else if (project != null) {
                    // currentPage is treated as 1-based, so page 2 looks up pages[1]; a null
                    // result means no order batch, and nothing more happens.
                    when (val f = printOrder?.orderBatch?.pageIds?.indexOf(project!!.pages[currentPage - 1].pageId)) {
                        null -> {}
                        -1 -> {
                            // The current page is not in the order: report it, drop the order and
                            // offer a retry through the snackbar.
                            Logger.report(Exception("Print page inconsistency: Requested image check for ${project!!.pages[currentPage - 1].pageId}, but ordering ${printOrder?.orderBatch?.pageIds?.joinToString()}"))
                            clearPrintOrder()
                            showSnackbar(appRsString(R.string.terrible_failure) + '\n' +
                                appRsString(R.string.tap_to_try_again), textColor = getColor(this, R.color.error), actionText = appRsString(R.string.retry),
                                action = DesignEditorActivitySetUpEditorEventListeners46_run1(this@DesignEditorActivitySetUpEditorEventListeners46, passed))
                        }
                        else -> {
                            // Not yet the last ordered page: with auto-advance, check the id at f
                            // + 1, so f = 0 of three ids moves on to index 1.
                            if (f < printOrder!!.orderBatch!!.pageIds!!.lastIndex) {
                                if (isAutoAdvancing)
                                    updatePrintImages(printOrder!!.orderBatch!!.pageIds!![f + 1])
                            } else {
                                isSaving = false
                                Event("cmdCheckImageQualityFinished", passed = passed).post(0L)

                                if (isAutoAdvancing && !isCompactLayout())
                                    // After 3000 ms the run2 callback starts BLEED unless a save
                                    // has begun by then.
                                    runDelayed(3000L, DesignEditorActivitySetUpEditorEventListeners46_run2(this@DesignEditorActivitySetUpEditorEventListeners46, passed))
                            }
                        }
                    }
                }
            } else {
                finishPrintStep(DesignEditorActivity.PrintStep.IMAGES, true)
                Logger.report(Exception("Received editor.printing.imagesQualityChecked outside image quality check"))
            }
        }
    }
}
