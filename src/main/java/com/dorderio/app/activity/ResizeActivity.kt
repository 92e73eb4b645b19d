/*
 * Lets the user pick a new format for one page of a project and resizes that page. onCreate reads
 * the project and the 1-based page number from the intent and opens the format selection screen. A
 * cmdFormatSelected event carrying this activity's hashCode delivers the chosen LayoutFormat. If
 * the page already has that width, height and unit, the user must confirm before resizeDesign
 * runs. After the resize, RESULT_OK is set and the activity finishes.
 */
package com.dorderio.app.activity

import android.app.Activity
import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.CachedAccount as LayoutFormat
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.getFormatsMatchingSize
import com.dorderio.app.utilities.resizeDesign
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.alert as createAlertBuilderWithTitleDefaults
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.flyers.R

class ResizeActivity : ContainerActivity() {

    lateinit var project: Project
    /**
     * 1-based page number; it defaults to 1 when the intent has no argEditorCurrentPage.
     */
    var currentPage = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.resize)

        // A missing project argument falls back to Project(), and the check below then decides
        // whether to continue.
        project = intent.extras?.getDeserialized<Project>("argProject") ?: Project()
        currentPage = intent.getIntExtra("argEditorCurrentPage", 1)

        // Without a project id, cached formats or cached custom fonts, there is nothing to resize
        // against.
        if (project.encodedId.isEmpty() || Cache.formats.isEmpty() || Cache.customFonts.isEmpty()) {
            finish()
        } else if (savedInstanceState == null) {
            startScreen(Screen.FORMAT_SELECTION)
        }
    }

    @Suppress("unused")
    fun onEventMainThread(event: Event) {
        when (event.key) {
            "cmdEditorCloseAndGo" -> finish()
            "cmdFormatSelected" -> {
                // Skips selections addressed to another activity instance.
                if (event.number == hashCode()) {
                    val formats = Cache.leafFormats
                    val selectedFormat = event.data as LayoutFormat
                    // A format without a unit is treated as pixels.
                    val unit = selectedFormat.unit ?: "px"
                    // currentPage is 1-based, so page 1 is pages[0].
                    val page = project.pages[currentPage - 1]
                    val alphaId = page.formatKey(project)
                    // Looks up the page's current format by its key; with no key, designsFormat is
                    // null.
                    val designsFormat = if (alphaId != null) formats.find { it.key == alphaId } else null
                    // Falls back to the first leaf format strictly matching the page's width,
                    // height and unit.
                    val designsFormatSizeOnly = designsFormat ?: getFormatsMatchingSize(Size(page.width, page.height), formats, page.unit, strict = true).firstOrNull()

                    // Passes the id of the cached leaf format with the selected key, or the
                    // selected format's own id if none matches. Custom or keyless formats pass 0L.
                    fun resize() {
                        resizeDesign(
                            project,
                            currentPage,
                            selectedFormat.width,
                            selectedFormat.height,
                            unit,
                            if (!selectedFormat.isCustom && selectedFormat.key.isNotEmpty())
                                formats.find { it.key == selectedFormat.key }.let { it ?: selectedFormat }.id
                            else
                                0L
                        )
                        setResult(Activity.RESULT_OK)
                        finish()
                    }

                    // Ask before resizing to the size the design already has
                    if (designsFormatSizeOnly != null &&
                        designsFormatSizeOnly.width == selectedFormat.width && designsFormatSizeOnly.height == selectedFormat.height && designsFormatSizeOnly.unit == unit
                    ) {
                        // Only the positive button resizes; cancel leaves the activity open so
                        // another format can be chosen.
                        createAlertBuilderWithTitleDefaults(R.string.the_design_is_already_of_this_size_etc) {
                            positiveButton(R.string.action_duplicate) { resize() }
                            negativeButton(android.R.string.cancel) { }
                        }.showDialogWithContentDescriptionsDefaults()
                    } else {
                        resize()
                    }
                }
            }
        }

    }
}
