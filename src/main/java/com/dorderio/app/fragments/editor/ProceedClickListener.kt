/*
 * Checks the proof screen before moving on. Each unmet condition pulses its control: the proof not
 * yet reviewed, or either checkbox unticked. Only when all pass is the delivery activity started,
 * with the order as JSON.
 */
package com.dorderio.app.fragments.editor

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.view.View
import com.dorderio.app.activity.main.OrderPrintDeliveryActivity
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.flyers.R
import intents.ActivityStarter
import extensions.lifecycleActivity

class ProceedClickListener(private val proof: PullOutPrintProof): View.OnClickListener {
	override fun onClick(view: View?) {
		var canProceed = true

		// Pulses a view to 1.2x and back in two 200 ms halves. An animation still running under
		// the same id is cancelled and its scale reset first, so repeated taps don't leave the
		// view enlarged.
		fun highlight(heyLookHere: View) {
			proof.animators[heyLookHere.id]?.let {
				it.cancel()
				heyLookHere.scaleX = 1f
				heyLookHere.scaleY = 1f
			}
			ObjectAnimator.ofPropertyValuesHolder(heyLookHere, PropertyValuesHolder.ofFloat("scaleX", 1.2f), PropertyValuesHolder.ofFloat("scaleY", 1.2f)).apply {
				duration = 200L
				repeatCount = 1
				repeatMode = ValueAnimator.REVERSE
				proof.animators.put(heyLookHere.id, this)
				start()
			}
		}

		if (!proof.reviewed) {
			canProceed = false
			(proof.findViewCached(R.id.bAction) as? Button)?.let { highlight(it) }
		}

		if ((proof.findViewCached(R.id.cbSatisfied) as? CheckBox)?.isChecked != true) {
			canProceed = false
			(proof.findViewCached(R.id.cbSatisfied) as? CheckBox)?.let { highlight(it) }
		}

		if ((proof.findViewCached(R.id.cbTerms) as? CheckBox)?.isChecked != true) {
			canProceed = false
			proof.showFragmentToastRes(R.string.terms_must_be_accepted_to_proceed)
			(proof.findViewCached(R.id.cbTerms) as? CheckBox)?.let { highlight(it) }
		}

		if (canProceed) {
			// With no urlString nothing happens even when every check passes; otherwise the URL is
			// stored on the order as pdfUrl before it is serialized.
			proof.urlString?.let { url ->
				proof.order.pdfUrl = url

				val params = arrayOf<Pair<String, Any?>>(
					"argPrintOrder" to proof.order.toJsonString(),
					"argUrlString" to proof.urlString!!
				)
				// Request code 9002 is the one PullOutPrintProof.onActivityResult handles.
				proof.startActivityForResult(
					proof.lifecycleActivity?.let {
						ActivityStarter.createIntent(it, OrderPrintDeliveryActivity::class.java, params)
					}, 9002
				)
			}
		}
	}
}
