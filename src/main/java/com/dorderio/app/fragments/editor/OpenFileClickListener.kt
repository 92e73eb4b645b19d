/*
 * Opens the proof's downloaded file; if runningActivities has changed one second later, the proof
 * counts as reviewed.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.utilities.viewFile as openFile
import com.dorderio.core.base.runDelayed
import helpers.startedCount as runningActivities
import java.io.File
import extensions.lifecycleActivity

class OpenFileClickListener(private val proof: PullOutPrintProof) : View.OnClickListener {
	override fun onClick(view: View?) {
		if (proof.filePath != null) {
			val originallyRunningActivities = runningActivities

			proof.lifecycleActivity?.let { protos ->
				protos.openFile(File(proof.filePath!!))
			}

			// Rechecking success and filePath avoids marking a proof whose state was reset during
			// the delay.
			runDelayed(1000L) {
				if (runningActivities != originallyRunningActivities) {
					if (proof.success == true && proof.filePath != null)
						proof.reviewed = true
				}
			}
		}
	}
}
