/*
 * Shows the download state of a print order's PDF proof and decides when the user may continue.
 * checkProof posts a command event, and progress, success or failure come back through
 * onEventMainThread. That handler updates the state fields and calls updateUi to redraw the status
 * box and report the content height. OpenFileClickListener and ProceedClickListener read and write
 * the same fields, and onSaveInstanceState and onCreate carry them across recreation.
 */
package com.dorderio.app.fragments.editor

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.dorderio.app.Screen
import com.dorderio.app.activity.WebContainerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.showFeedbackForm
import com.dorderio.app.utilities.registerToEventBus
import com.dorderio.app.utilities.unregisterFromEventBus
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.anyDenied
import com.dorderio.core.util.assertFragmentPermissions
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.onLaidOutIn as onLaidOutWithFragment
import com.dorderio.core.util.putSerialized
import com.dorderio.core.util.setProgressVisibility
import com.dorderio.core.util.SelectableLinkMovementMethod
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.view.Button
import com.dorderio.core.view.CheckBox
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextView
import com.dorderio.flyers.R
import com.google.android.material.snackbar.Snackbar
import resources.color
import resources.getString as formatString
import resources.getString as string
import config.AppInfo as AppInfoProvider
import config.ConfigLoader as ServerConfig
import com.dorderio.app.model.PdfImportStatus
import com.dorderio.app.model.PrintOrder
import extensions.isAlive
import extensions.popTo
import ui.tint as setImageTint
import helpers.fromHtml as toHtml
import com.dorderio.core.util.toolbarActivity
import intents.ActivityStarter
import extensions.lifecycleActivity

class PullOutPrintProof : ScreenFragment() {

	/**
	 * Set in onCreate from argPrintOrder, or an empty PrintOrder when that is absent.
	 */
	lateinit var order: PrintOrder
	/**
	 * Last height posted as cmdSetPullOutPickerHeight; an unchanged height is not posted again.
	 */
	var lastPickerHeight = 0
	/**
	 * Taken from argPrintMirrorEdges and passed along in the cmdCheckProof event.
	 */
	var mirrorEdges = false
	/**
	 * ProceedClickListener refuses to continue while this is false. It is set by opening the file,
	 * by stopping the screen, or by a download finishing in the background.
	 */
	var reviewed = false
	/**
	 * null while preparing or downloading, false after a failure, true once the PDF is saved;
	 * updateUi picks its branch from this.
	 */
	var success: Boolean? = null
	var urlString: String? = null
	var filePath: String? = null
	var status: PdfImportStatus? = null

	override val screen = Screen.PULL_OUT_PRINT_PROOF

	override val layoutId get() = R.layout.fragment_pull_out_print_proof

	/**
	 * Running highlight animators keyed by view id, shared with ProceedClickListener so a new
	 * pulse can cancel the old one.
	 */
	val animators = SparseArray<Animator>()

	/**
	 * The event is posted only when the permission check returns true. Request code 9002 is
	 * handled in onRequestPermissionsResult, which calls this again once access is granted.
	 */
	fun checkProof() {
		if (assertFragmentPermissions(this, 9002, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Event("cmdCheckProof", urlString, previousStoragePermissionGranted = mirrorEdges).post(0L)
		}
	}

	/**
	 * Only the success branch enables the checkboxes and continue button and attaches
	 * OpenFileClickListener; the failure branch turns bAction into a retry.
	 */
	@SuppressLint("SetTextI18n")
	fun updateUi() {
		findViewCached(R.id.progressLoading)?.setProgressVisibility(if (success == null) View.VISIBLE else View.GONE)

		if (success != null)
			findViewCached(R.id.progressLoading)?.visibility = View.GONE

		findViewCached(R.id.rlStatus)?.run {
			setBackgroundResource(
				when (success) {
					null -> {
						findViewCached(R.id.ivIcon)?.visibility = View.GONE
						findViewCached(R.id.bAction)?.visibility = View.GONE
						(findViewCached(R.id.tvMessage) as? TextView)?.text = status?.statusMessage
							?: ("${string(R.string.preparing_file)}\n" +
							string(R.string.check_your_notifications_for_requested_download))
						findViewCached(R.id.tvSatisfied)?.isEnabled = false
						(findViewCached(R.id.tvTerms) as? TextView)?.setTextColor(
							(findViewCached(R.id.tvSatisfied) as TextView).textColors.getColorForState(
								intArrayOf(-android.R.attr.state_checkable),
								(findViewCached(R.id.tvSatisfied) as TextView).textColors.defaultColor
							)
						)
						findViewCached(R.id.cbSatisfied)?.isEnabled = false
						findViewCached(R.id.cbTerms)?.isEnabled = false
						findViewCached(R.id.bContinue)?.isEnabled = false
						R.drawable.rectangle_neutral_rounded
					}
					false -> {
						findViewCached(R.id.ivIcon)?.visibility = View.VISIBLE
						findViewCached(R.id.bAction)?.visibility = View.VISIBLE
						(findViewCached(R.id.bAction) as? Button)?.setText(R.string.retry)
						// Retry clears reviewed and success and redraws the neutral state before
						// asking for the proof again.
						findViewCached(R.id.bAction)?.setOnClickListener {
							reviewed = false
							success = null
							updateUi()
							checkProof()
						}
						(findViewCached(R.id.tvMessage) as? TextView)?.text =
							formatString(R.string.failed_to_download_s, "PDF")
						(findViewCached(R.id.ivIcon) as? ImageView)?.setImageTint(color(R.color.error))
						(findViewCached(R.id.ivIcon) as? ImageView)?.setImageResource(R.drawable.ic_exclamation_24dp)
						findViewCached(R.id.tvSatisfied)?.isEnabled = false
						(findViewCached(R.id.tvTerms) as? TextView)?.setTextColor(
							(findViewCached(R.id.tvSatisfied) as TextView).textColors.getColorForState(
								intArrayOf(-android.R.attr.state_checkable),
								(findViewCached(R.id.tvSatisfied) as TextView).textColors.defaultColor
							)
						)
						findViewCached(R.id.cbSatisfied)?.isEnabled = false
						findViewCached(R.id.cbTerms)?.isEnabled = false
						findViewCached(R.id.bContinue)?.isEnabled = false
						R.drawable.rectangle_failure_rounded
					}
					else -> {
						findViewCached(R.id.ivIcon)?.visibility = View.VISIBLE
						findViewCached(R.id.rlTerms)?.visibility = View.VISIBLE
						findViewCached(R.id.bAction)?.visibility = View.VISIBLE
						(findViewCached(R.id.bAction) as? Button)?.setText(R.string.review_pdf_proof)
						findViewCached(R.id.bAction)?.setOnClickListener(OpenFileClickListener(this@PullOutPrintProof))
						(findViewCached(R.id.tvMessage) as? TextView)?.setText(R.string.download_complete)
						(findViewCached(R.id.ivIcon) as? ImageView)?.setImageTint(color(R.color.green))
						(findViewCached(R.id.ivIcon) as? ImageView)?.setImageResource(R.drawable.ic_done_24dp)
						findViewCached(R.id.tvSatisfied)?.isEnabled = true
						(findViewCached(R.id.tvTerms) as? TextView)?.setTextColor((findViewCached(R.id.tvSatisfied) as TextView).textColors)
						findViewCached(R.id.cbSatisfied)?.isEnabled = true
						findViewCached(R.id.cbTerms)?.isEnabled = true
						findViewCached(R.id.bContinue)?.isEnabled = true
						R.drawable.rectangle_success_rounded
					}
				}
			)

		}

		// Before any result, the height is taken once rlContent is laid out; otherwise it is read
		// 100 ms later. Either way it is posted only when it differs: a first height of 480
		// against 0 posts 480, and a later 480 posts nothing.
		if (success == null && status == null) {
			(findViewCached(R.id.rlContent) as? RelativeLayout)?.onLaidOutWithFragment(this) {
				if (height != lastPickerHeight) {
					lastPickerHeight = height
					Event("cmdSetPullOutPickerHeight", height).post(0L)
				}
			}
		} else {
			runDelayed(100L) {
				(findViewCached(R.id.rlContent) as? RelativeLayout)?.height?.let { height ->
					if (height != lastPickerHeight) {
						lastPickerHeight = height
						Event("cmdSetPullOutPickerHeight", height).post(0L)
					}
				}
			}
		}
	}

	/**
	 * Step numbers default to 3 of 3 when the arguments lack them. Tapping a link in the terms
	 * opens its span in WebContainerActivity. Row taps toggle a checkbox only while updateUi has
	 * it enabled.
	 */
	override fun initContent(inState: Bundle?) {
		(findViewCached(R.id.tvStep) as TextView).text =
			formatString(R.string.step_d1_of_d2, arguments?.getInt("argPrintStepCurrent", 3) ?: 3,
				arguments?.getInt("argPrintStepTotal", 3) ?: 3)

		(findViewCached(R.id.tvTerms) as TextView).run {
			text = formatString(
				R.string.i_agree_to_the_s_terms_of_use,
				"${ServerConfig.current.baseUrl()}legal/print-order-terms/?app=1"
			).toHtml()

			SelectableLinkMovementMethod.attach(this, false) { span ->
				context?.let {
					ActivityStarter.startActivity(it, WebContainerActivity::class.java, arrayOf<Pair<String, Any?>>("text" to span))
				}
			}
		}

		(findViewCached(R.id.llSatisfied) as LinearLayout).setOnClickListener {
			(findViewCached(R.id.cbSatisfied) as? CheckBox)?.let { cb ->
				if (cb.isEnabled) cb.isChecked = !cb.isChecked
			}
		}

		(findViewCached(R.id.llTerms) as LinearLayout).setOnClickListener {
			(findViewCached(R.id.cbTerms) as? CheckBox)?.let { cb ->
				if (cb.isEnabled) cb.isChecked = !cb.isChecked
			}
		}

		(findViewCached(R.id.bContinue) as Button).setOnClickListener(ProceedClickListener(this))

		updateUi()

		// Only a fresh screen with no known result starts the download; a restored screen keeps
		// its saved state.
		if (success == null && inState == null)
			checkProof()
	}

	/**
	 * Returning from the delivery activity, popTo() runs for any result, and only RESULT_OK also
	 * cancels the print flow.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		when (requestCode) {
			9002 -> {
				popTo()
				if (resultCode == Activity.RESULT_OK)
					Event("cmdCancelPrintFlow").post(0L)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The download's progress and file come as events (onEventMainThread) until the screen ends
		registerToEventBus()
		order = arguments?.getDeserialized("argPrintOrder", PrintOrderTypeToken()) ?: PrintOrder()
		mirrorEdges = arguments?.getBoolean("argPrintMirrorEdges") == true
		reviewed = savedInstanceState?.getBoolean("REVIEWED") == true
		// Without a saved SUCCESS key, success keeps its current value. onSaveInstanceState
		// removes that key when success is null, so null survives recreation.
		success = if (savedInstanceState?.containsKey("SUCCESS") == true) savedInstanceState.getBoolean("SUCCESS") else success
		urlString = savedInstanceState?.getString("argUrlString")
		filePath = savedInstanceState?.getString("item")
		status = savedInstanceState?.getDeserialized("STATUS", ProofStatusTypeToken())
	}

	override fun onDestroy() {
		unregisterFromEventBus()
		super.onDestroy()
	}

	override fun onDestroyView() {
		super.onDestroyView()
		// Cached views belong to the destroyed hierarchy, so they must not be returned for the
		// next one.
		viewCache?.clear()
	}

	/**
	 * Nothing happens unless isAlive is true; each handled event posts
	 * cmdPrintPullOutPickerStillAlive before changing state.
	 */
	@SuppressLint("SetTextI18n")
	fun onEventMainThread(event: Event) {
		when (event.command) {
			"cmdPrintPdfDownloaded" -> if (isAlive) {
				// Downloads for other orders are ignored; event.text carries the URL and
				// event.name the local file path.
				if ((event.data as? PrintOrder)?.id == order.id) {
					Event("cmdPrintPullOutPickerStillAlive").post(0L)
					success = true
					urlString = event.text
					filePath = event.name

					updateUi()

					// Mark as reviewed when the download finished while the activity wasn't in the foreground
					if (toolbarActivity?.resumed != true)
						reviewed = true
				}
			}
			"cmdPrintPdfDownloadFail" -> if (isAlive) {
				Event("cmdPrintPullOutPickerStillAlive").post(0L)
				success = false
				status = event.data as? PdfImportStatus
				// A web-resource URL from the status takes precedence over event.text.
				urlString = if (status?.url?.isWebResource() == true) status!!.url else event.text

				// A failure without a status is treated as a cancelled request and leaves the
				// screen. With a status, the failure box is shown. When the status action is
				// CONTACT, an indefinite help snackbar also opens the feedback form.
				if (status != null) {
					updateUi()

					if (status?.action == FileAction.CONTACT)
						showSnackbar(status!!.errorMessage, Snackbar.LENGTH_INDEFINITE, color(R.color.error), string(R.string.help)) {
							lifecycleActivity?.showFeedbackForm { it.put("reason", "download_timeout") }
						}
				} else {
					showFragmentToastRes(R.string.request_cancelled)

					goBack()
				}
			}
			"cmdPrintPdfDownloadProgress" -> if (isAlive) {
				Event("cmdPrintPullOutPickerStillAlive").post(0L)
				// Progress returns to the neutral state, where status.statusMessage replaces the
				// default preparing text.
				success = null
				status = event.data as? PdfImportStatus
				updateUi()
			}
		}
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)

		when (requestCode) {
			9002 -> {
				when {
					// A denial shows the failed state with its retry button, and a grant restarts
					// from neutral. An empty result matches neither and changes nothing.
					grantResults.anyDenied() -> {
						success = false
						updateUi()

						showFragmentToast(formatString(R.string.s_need_access_to_your_downloads_folder_to_save_your_file, AppInfoProvider.appName))
					}
					grantResults.isNotEmpty() -> {
						success = null
						updateUi()
						checkProof()
					}
				}
			}
		}
	}

	/**
	 * Null fields are removed rather than written, so onCreate can tell absent values from saved
	 * ones.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		outState.putBoolean("REVIEWED", reviewed)

		if (success != null)
			outState.putBoolean("SUCCESS", success!!)
		else
			outState.remove("SUCCESS")

		if (urlString != null)
			outState.putString("argUrlString", urlString!!)
		else
			outState.remove("argUrlString")

		if (filePath != null)
			outState.putString("item", filePath!!)
		else
			outState.remove("item")

		if (status != null)
			outState.putSerialized("STATUS", status!!)
		else
			outState.remove("STATUS")
	}

	override fun onStop() {
		// Stopping after a successful download counts as review, so ProceedClickListener no longer
		// blocks on bAction.
		if (success == true && filePath != null)
			reviewed = true

		super.onStop()
	}

	var viewCache: HashMap<Int, View?>? = null

	/**
	 * Returns null when the fragment has no view. A miss, including a cached null, repeats
	 * findViewById and stores the result, so an id missing from the layout is searched on every
	 * call.
	 */
	fun findViewCached(resId: Int): View? {
		if (viewCache == null)
			viewCache = HashMap()

		var view: View? = viewCache!![resId]

		if (view == null) {
			val root = this.view ?: return null
			view = root.findViewById(resId)
			viewCache!![resId] = view
		}

		return view
	}

	override fun clearViews() {
		viewCache?.clear()
	}
}
