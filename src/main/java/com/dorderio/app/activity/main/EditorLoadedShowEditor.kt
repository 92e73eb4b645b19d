/*
 * Finishes editor start-up once the web editor has loaded. It selects a drawer section, loads
 * restrictions, marks the editor loaded, runs any queued JavaScript and removes the loading
 * screen. Depending on state, it also hints at the pages button, shows an edit hint to new users,
 * offers the layers showcase for PDF work and schedules the history comparison. Last, it logs load
 * time and starts any export the intent asked for. The work lives in showEditor so
 * EditorLoadedRefresh can call it directly, and invoke only forwards to it; nearly all state is
 * read from and written to the shared activity.
 */
package com.dorderio.app.activity.main

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.view.View
import android.webkit.WebView
import common.getInt as int
import com.dorderio.app.DrawerItem
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.Fonts
import com.dorderio.core.base.doAfterDelay
import resources.accentColor as getTertiaryColor
import com.dorderio.app.utilities.hasProAccess
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.removeFromParent
import com.dorderio.app.utilities.toastRequestProcessingError
import com.dorderio.core.base.postDelayed
import com.dorderio.core.util.TapTargetAction
import com.dorderio.flyers.R
import com.google.android.material.snackbar.Snackbar
import de.greenrobot.event.EventBus
import f0.ShowcaseUtils
import logging.Logger2 as Logger
import java.lang.ref.WeakReference
import o.runJs as runJavascript
import analytics.Analytics
import x.FeatureFlags

class EditorLoadedShowEditor(private val activity: DesignEditorActivity) : () -> Unit {

    override fun invoke() {
        showEditor()
    }

    fun showEditor() {
        // The drawer item is posted only when the background was not changed. With pro access, a
        // PDF project, or no project, that was not created from a template selects PDFS; every
        // other case selects PROJECTS.
        if (!activity.isBackgroundChanged)
            EventBus.getDefault().post(if (hasProAccess)
                if ((activity.project?.isPdf ?: true) && !activity.intent.getBooleanExtra("argCreatedFromTemplate", false)) DrawerItem.PDFS else DrawerItem.PROJECTS
            else
                DrawerItem.PROJECTS
            )

        DesignEditorActivity.loadRestrictions(activity)

        activity.editorLoaded = true
        activity.updateProgress(100)
        activity.notificationBuilder = null
        // JavaScript queued before loading finished runs once and is then cleared so it cannot run
        // again.
        activity.onEditorLoadedJs?.let { js ->
            activity.findViewById<WebView>(R.id.webView)?.runJavascript(js)
            activity.onEditorLoadedJs = null
        }

        // Both orientation variants of the layers button follow the "layers" feature flag, and the
        // Google font list is fetched only while it is still empty.
        activity.doAfterDelay {
            val layersEnabled = FeatureFlags.isEnabled("layers")
            activity.findViewById<View>(R.id.bLayersL)?.visibility = if (layersEnabled) View.VISIBLE else View.GONE
            activity.findViewById<View>(R.id.bLayersP)?.visibility = if (layersEnabled) View.VISIBLE else View.GONE

            if (Fonts.googleFonts.isEmpty())
                Fonts.fetchGoogle(activity, null)
        }

        // When the last edited project is remembered, the loading screen is removed after a 500
        // delay, and projects with more than one page get a hint toward the pages panel.
        if (activity.shouldRememberLastEdited) {
            activity.findViewById<View>(R.id.rlLoadingScreen)?.postDelayed(500, callback = {
                activity.findViewById<View>(R.id.rlLoadingScreen)?.removeFromParent()

                if (((activity.project?.pages?.size ?: 0) > 1)) {
                    // If the layout differs from the initial one and the pages panel is shown in
                    // it, the pages and export showcase runs; otherwise the current orientation's
                    // pages button pulses.
                    if (activity.mainLayoutId != activity.initialMainLayoutId && ShowcaseUtils.isPagesPanelShown(activity.mainLayoutId))
                        activity.showcasePagesAndExport()
                    else {
                        val pagesViewRestored = activity.findViewById<View>(if (activity.isLandscape) R.id.bPagesL else R.id.bPagesP)

                        // Scales up to 1.5 over 200 ms, then one reversed repeat brings it back to
                        // normal size.
                        ObjectAnimator.ofPropertyValuesHolder(
                            pagesViewRestored,
                            PropertyValuesHolder.ofFloat("scaleX", 1.5f),
                            PropertyValuesHolder.ofFloat("scaleY", 1.5f)
                        ).apply {
                            duration = 200
                            repeatCount = 1
                            repeatMode = ObjectAnimator.REVERSE
                            start()
                        }
                    }
                }
            })

            Project.rememberLastEdited(activity, activity.project, activity.projectId)
        } else
            activity.findViewById<View>(R.id.rlLoadingScreen)?.removeFromParent()

        // The tap-to-edit hint shows only without pending print pages and while the stored counter
        // is below 5: a count of 4 shows it, 5 hides it.
        if (activity.printPages == null && prefs.int("prefsKeyEditsAfterFirst") < 5) {
            activity.showSnackbar(R.string.tap_any_element_to_edit, Snackbar.LENGTH_INDEFINITE, activity.getTertiaryColor(), android.R.string.ok)?.apply {
                (this@EditorLoadedShowEditor.activity as DesignEditorActivity).snackbarRef2 = WeakReference(this)
                addCallback(object : Snackbar.Callback() {
                    override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                        activity.snackbarRef2 = null
                        transientBottomBar?.removeCallback(this)
                    }
                })
            }
        }

        // Removing the extra from the intent means the top bar update runs only once for this
        // intent.
        if (activity.intent.getBooleanExtra("cmdShowAnimation", false)) {
            activity.intent.removeExtra("cmdShowAnimation")
            activity.updateTopBar()
        }

        // Offers the layers showcase for PDF projects or the PDF flavor; tapping the target or its
        // outer circle opens the element actions.
        if (activity.project?.isPdf == true || isPdfFlavor) {
            ShowcaseUtils.showShowcase(
                activity,
                ShowcaseUtils.createShowcaseTarget(
                    (if (activity.isLandscape) activity.findViewById<View>(R.id.bLayersL) else activity.findViewById<View>(R.id.bLayersP)),
                    R.string.layers,
                    R.string.for_simple_and_quick_text_editing_try_it_now
                ),
                R.string.prefsShowcaseLayers,
                cancelable = true,
                dismissTapTargetAction = { action ->
                    if (action == TapTargetAction.CLICK || action == TapTargetAction.OUTER_CIRCLE_CLICK)
                        activity.showElementActions()
                }
            )
        }

        DesignEditorActivity.scheduleHistoryCompare(activity)

        // Elapsed milliseconds are truncated to tenths of a second: 2345 ms / 100.0 = 23.45, toInt
        // gives 23, and / 10.0 gives 2.3.
        val took = ((System.currentTimeMillis() - activity.createTimeMillis) / 100.0).toInt() / 10.0
        Logger.debug("Editor loaded in $took")
        Analytics.logEvent("Editor load time", mapOf("time" to "$took"))

        // A missing export extra gives -1 and skips the export, while 0 or more selects the Format
        // by ordinal.
        val downloadFormat = activity.intent.getIntExtra("argExportFormat", -1).takeIf { it > -1 }?.let { Format.values()[it] }

        if (downloadFormat != null) {
            val p = activity.project
            if (p != null) {
                // Without extras, every page index and the format's default quality are used, and
                // the share package may stay null.
                val pages = activity.intent.getIntegerArrayListExtra("argExportPages") ?: p.pages.indices.toList()
                val quality = activity.intent.getStringExtra("argQuality") ?: downloadFormat.defaultQuality
                val shareToPackage = activity.intent.getStringExtra("argShareToPackage")
                activity.queueDownload(downloadFormat, pages, quality, shareToPackage)
            } else {
                // An export was requested but there is no project, so only an error toast is
                // shown.
                activity.toastRequestProcessingError()
            }
        }
    }
}
