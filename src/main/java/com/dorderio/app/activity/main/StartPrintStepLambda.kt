/*
 * Moves the design editor to the given print step, or ends the print flow when there is no print
 * order. Otherwise it logs the step, finishes the previous step, updates the step counter and the
 * skip button, and shows the step's screen in a locked pull-out picker.
 */
package com.dorderio.app.activity.main

import android.content.pm.ActivityInfo
import android.view.View
import android.widget.ImageView
import resources.getString
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.serialized as toJson
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import analytics.EventParam
import extensions.withArguments as setArguments
import analytics.Analytics

class StartPrintStepLambda(
    val printStep: DesignEditorActivity.PrintStep,
    val navigatingBackwards: Boolean
): (DesignEditorActivity) -> Unit {
    override fun invoke(it: DesignEditorActivity) {
        val printOrder = it.printOrderJson

        if (printOrder == null) {
            it.finishPrintFlow()
            return
        }

        Analytics.logEvent(
            "Print ${printStep.nameLowerCase} check",
            EventParam.of("is_bleed_present", it.bleedPresent.toString())
        )

        // The step that was active until now is finished, with false, before printStep is
        // replaced.
        it.printStep?.let { step -> it.finishPrintStep(step, false) }

        it.printStep = printStep

        // Auto-advance is on only when moving forward into IMAGES.
        it.isAutoAdvancing = !navigatingBackwards && printStep == DesignEditorActivity.PrintStep.IMAGES

        it.findViewById<ImageView>(R.id.bEditorActionSkip).visibility = printStep.let { if (it == DesignEditorActivity.PrintStep.BLEED || it == DesignEditorActivity.PrintStep.IMAGES) View.VISIBLE else View.GONE }
        it.findViewById<TextView>(R.id.tvEditorActionDetailedTitle).setText(printStep.titleId)

        // With bleed enabled, steps after BLEED count one lower. If BLEED has ordinal 1, a step at
        // ordinal 2 shows as 2 of 2 with bleed enabled and 3 of 3 without.
        val currentStep = printStep.ordinal + 1 - (if (it.bleedEnabled && printStep.ordinal > DesignEditorActivity.PrintStep.BLEED.ordinal) 1 else 0)
        val totalSteps = if (it.bleedEnabled) 2 else 3

        it.findViewById<TextView>(R.id.tvEditorActionDetailedStep).text = getString(R.string.step_d1_of_d2, currentStep, totalSteps)

        // Print status is cleared to null on every step except BLEED, which sets it to false.
        it.setPrintStatus(if (printStep != DesignEditorActivity.PrintStep.BLEED) null else false)

        printStep.screen.create().setArguments(
            "argPrintOrder" to printOrder.toJson(),
            "argPrintMirrorEdges" to it.bleedAbsent,
            "argPrintStepCurrent" to currentStep,
            "argPrintStepTotal" to totalSteps
        ).let(it::showFragmentInPulloutPicker)

        // The picker is locked so the step screen stays open; on phones, the orientation is also
        // set to user portrait.
        it.lockPullOutPicker(true)

        if (!it.isTablet)
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
    }
}
