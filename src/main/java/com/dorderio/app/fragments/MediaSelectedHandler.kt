/*
 * Receives the result of turning selected media into a VideoProject and acts on the UserProjects
 * fragment it is given. The fragment is held weakly, so nothing happens once it has been
 * collected. The shared BooleanRef tells whether a progress dialog was shown for heavy work and
 * therefore needs closing.
 */
package com.dorderio.app.fragments

import android.view.View
import com.dorderio.app.model.VideoProject
import com.dorderio.app.utilities.toastCheckConnectionOrError as showError
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import java.io.IOException
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import extensions.lifecycleActivity

class MediaSelectedHandler(val fragmentRef: WeakReference<UserProjects>, val heavyProcessing: Ref.BooleanRef) : (VideoProject?, Throwable?) -> Unit {

    override fun invoke(working: VideoProject?, x: Throwable?) {
        fragmentRef.get()?.let { projects ->
            if (heavyProcessing.element) {
                // The dismiss listener is cleared first so that this dismissal does not trigger
                // its handler.
                projects.progressDialog?.setOnDismissListener(null)
                projects.dismissProgressDialog()
            }

            projects.setProgressVisibility(View.GONE)

            // A project wins even if an error is also given. An IOException gets the missing-file
            // toast, and any other error gets the generic message. When both are null, the
            // selection counts as cancelled.
            when {
                working != null -> {
                    projects.updateOrInsertProject(working, true)
                    projects.openProject(working)
                }
                x is IOException -> toast(projects, R.string.the_selected_file_seems_to_be_missing)
                x != null -> showError(projects.lifecycleActivity)
                else -> toast(projects, R.string.request_cancelled)
            }
        }
    }
}
