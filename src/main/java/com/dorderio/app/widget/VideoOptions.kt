/*
 * Shows a dialog that lists the actions available for one video project, above controls for its
 * name, output extension, dimensions and quality. onCreate reads the project and the editing flag
 * from the arguments. onCreateView wires each widget so that every change is written into the
 * project and then saved through updateVideoProject. The editing flag decides which actions are
 * listed and whether the size and quality controls exist at all, and refreshControls re-derives
 * their visibility and the fixed-size spinner whenever the extension changes. Picking an action
 * commits the name, dismisses the dialog and posts an Event carrying that action.
 */
package com.dorderio.app.widget

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.dorderio.app.model.Event
import com.dorderio.app.model.Size
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.app.model.stickerElements
import com.dorderio.app.model.uniqueTitle
import com.dorderio.app.model.updateVideoProject
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.test.projects
import com.dorderio.core.fragment.RecyclerDialogFragment as RecyclerFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.addTextReplacer
import com.dorderio.core.util.asNumber
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.textString
import com.dorderio.core.util.upperCaseLocaleIndependent
import com.dorderio.core.view.Button
import com.dorderio.core.view.SeekBar
import com.dorderio.core.view.TextInputEditText
import com.dorderio.core.view.TextView
import com.dorderio.dynamic.VideoEditorActivity
import com.dorderio.flyers.R
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.reflect.TypeToken
import controls.bind
import fragments.requestCode
import fragments.requestNumber
import resources.displayMetrics
import resources.dp
import helpers.formatNumber as formatFloat
import helpers.formatNumber as formatInt
import helpers.hideKeyboard
import common.getString as readString
import resources.displaySize as screenSize
import resources.getString as stringRes
import intents.ActivityStarter
import y1.BroadcastHelper
import org.json.JSONArray
import media.VideoFormats as AddressRules
import analytics.Analytics
import logging.log
import logging.logException
import ui.showError as setErrorForField
import java.io.File
import kotlin.math.ceil
import extensions.lifecycleActivity

/**
 * The recycler items are VideoAction values, and a click on one is forwarded as an Event rather
 * than handled here.
 */
class VideoOptions : RecyclerFragment<VideoAction>() {

    override val layoutId = R.layout.dialog_video_project_options
    override val title: String = "Video Options"
    override val subtitle get() = project.title

    /**
     * Assigned in onCreate before any view code runs, so every later method can read it without a
     * null check.
     */
    lateinit var project: VideoProject
    /**
     * True means the project is open for editing. It shows the size and quality controls and
     * switches which flag hides an action in initialItems.
     */
    var editing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If no serialized project is in the arguments, a fresh VideoProject() is used so the rest
        // of the dialog always has one to work on.
        project = arguments?.getDeserialized("argProject", object : TypeToken<VideoProject>() {}) ?: VideoProject()

        editing = arguments?.getBoolean("argEditing") ?: false

        // Shared static state read by VideoAction. A negative requestCode maps to the first type,
        // and a requestCode not below the number of types makes the index lookup throw.
        VideoAction.selectedType = VideoPart.Type.values()[maxOf(requestCode, 0)]
    }

    /**
     * Keeps each action that reports itself available for this project and activity and is not
     * hidden in the current mode. Without an attached activity the list is empty.
     */
    override val initialItems get() = lifecycleActivity?.let { activity ->
        VideoAction.values().filter {
            it.isAvailable(project, activity) &&
                    (if (editing) !it.hiddenWhenEditing else !it.hiddenWhenNotEditing)
        }
    } ?: emptyList()

    override fun onCreateView(state: Bundle?) {
        super.onCreateView(state)

        // Stores the dialog's widgets in the shared projects holders. Each lookup yields null if
        // the view has no such child.
        projects.textField.projectName.set(view?.findViewById<TextInputEditText>(R.id.etProjectName))
        projects.textField.width.set(view?.findViewById<TextInputEditText>(R.id.etWidth))
        projects.textField.height.set(view?.findViewById<TextInputEditText>(R.id.etHeight))
        projects.textField.quality.set(view?.findViewById<TextInputEditText>(R.id.etQuality))
        projects.slider.quality.set(view?.findViewById<SeekBar>(R.id.sbQuality))

        projects.button.resize.set(view?.findViewById<Button>(R.id.bResize))

        projects.dropDown.extension.set(view?.findViewById<Spinner>(R.id.sExtensions))

        // Only the top and bottom padding change, to 8 dp each, and the side padding is kept.
        with(recyclerView) {
            val padding = 8.dp
            setPadding(paddingLeft, padding, paddingRight, padding)
        }

        // The name is committed when the field loses focus, not on each keystroke. onDismiss and
        // onItemClick lead to the same applyProjectName call.
        with(requireView().findViewById<TextInputEditText>(R.id.etProjectName)) {
            setText(project.title)
            clearFocus()
            clearFocusOnImeAction(null)

            // Strips File.separator from any typed or pasted text, so the title never contains it.
            addTextReplacer { it.replace(File.separator, "") }

            setOnFocusChangeListener { _, hasFocus ->
                if (!hasFocus)
                    applyProjectName()
            }
        }

        // Shared with the listeners below, refreshed whenever the extension changes
        lateinit var defaultSize: VideoProject.DefaultSize

        with(requireView().findViewById<Spinner>(R.id.sExtensions)) {
            // Duplicates are removed with toSet() and the list is sorted, so a spinner position
            // maps back to one extension through this list.
            val extensions = AddressRules.videoExtensions.values.toSet().sorted()

            adapter = ArrayAdapter(
                requireActivity(),
                R.layout.item_spinner,
                extensions.map { it.upperCaseLocaleIndependent() }
            ).apply {
                setDropDownViewResource(R.layout.item_spinner_dropdown)
            }

            // assembledFileExtension must be non-null here; the false argument selects without
            // animation.
            setSelection(extensions.indexOf(project.assembledFileExtension!!), false)

            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selected: View?, position: Int, id: Long) {
                    val extension = extensions[position]
                    // Returning early on the current extension stops the restore in the dismiss
                    // listener, and the initial selection, from reopening the prompt.
                    if (extension == project.assembledFileExtension) return
                    val availableDimensions = AddressRules.videoSizesForExtension[extension]

                    // && binds tighter than ||. No prompt is shown when neither the project nor
                    // the new extension has a fixed size list, or when the sticker elements equal
                    // an empty JSON array, "[]".
                    val canChangeStuffWithoutPrompt =
                        project.availableSizes == null && availableDimensions == null ||
                                project.stickerElements == JSONArray().toString()

                    // Switches the extension, re-derives the size hints and controls when editing,
                    // then saves the project synchronously.
                    fun action() {
                        val previousExtension = project.assembledFileExtension ?: ""
                        project.assembledFileExtension = extension

                        if (editing) {
                            defaultSize = project.defaultSize

                            with(defaultSize) {
                                val w = view?.findViewById<TextInputEditText>(R.id.etWidth)?.textString?.asNumber
                                val h = view?.findViewById<TextInputEditText>(R.id.etHeight)?.textString?.asNumber

                                // An empty width gets a hint scaled from the typed height. For
                                // example, an original of 1920×1080 and a height of 540 give
                                // ceil(1920*540/1080) = 960; with no height the optimized width is
                                // shown.
                                if (w == null)
                                    requireView().findViewById<TextInputLayout>(R.id.tilWidth).hint =
                                        ceil(if (h != null) (original.width * h / original.height) else optimized.width).toInt().formatInt()

                                if (h == null)
                                    requireView().findViewById<TextInputLayout>(R.id.tilHeight).hint =
                                        ceil(if (w != null) (original.height * w / original.width) else optimized.height).toInt().formatInt()

                                // When both dimensions are typed and that pair is in the size list
                                // of the new extension, or of the old one if the new has none,
                                // both fields are refilled from project.size.
                                if (w != null && h != null) {
                                    val available = AddressRules.videoSizesForExtension[extension]
                                        ?: AddressRules.videoSizesForExtension[previousExtension]

                                    if (available?.contains(Size(w, h)) == true) {
                                        requireView().findViewById<TextInputEditText>(R.id.etWidth).setText(
                                            project.size.width.formatFloat()
                                        )

                                        requireView().findViewById<TextInputEditText>(R.id.etHeight).setText(
                                            project.size.height.formatFloat()
                                        )
                                    }
                                }
                            }

                            // Visibility and the fixed-size spinner depend on the new extension's
                            // availableSizes, so they are rebuilt after the change.
                            refreshControls()
                        }

                        project.updateVideoProject(applyPropertiesSynchronously = true)
                    }

                    // Otherwise the user must confirm first.
                    if (canChangeStuffWithoutPrompt)
                        action()
                    else {
                        // Read by the dismiss listener: if the dialog closes any way other than
                        // Proceed, the spinner is moved back to the project's current extension.
                        var accepted = false

                        showDialogWithContentDescriptionsDefaults(
                            createAlertBuilderWithTitleForFragment(
                                this@VideoOptions, R.string.this_will_change_the_dimensions_of_your_project_etc,
                                R.string.attention
                            ) {
                                // When editing, the change is applied in place. Otherwise the
                                // editor activity is opened with the project id and the chosen
                                // extension, and this dialog closes without changing the project.
                                positive(R.string.proceed) {
                                    accepted = true

                                    if (editing)
                                        action()
                                    else {
                                        startActivity(lifecycleActivity?.let { activity ->
                                            ActivityStarter.createIntent(
                                                activity, VideoEditorActivity::class.java,
                                                "argProjectId" to project.id,
                                                "argExtension" to extension
                                            )
                                        })

                                        dismiss()
                                    }
                                }
                                negative(android.R.string.cancel) { }
                            }
                        )?.setOnDismissListener {
                            // Resetting the selection calls onItemSelected again, but the equality
                            // check at its top makes that a no-op.
                            if (!accepted)
                                parent?.setSelection(extensions.indexOf(project.assembledFileExtension!!))
                        }
                    }
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }

        // Runs in both modes so the size and quality controls start hidden or shown before the
        // editing setup below.
        refreshControls()

        // The size and quality wiring exists only when editing. Otherwise only the name field's
        // bottom margin is set equal to its top margin.
        if (editing) {
            defaultSize = project.defaultSize
            val w = ceil(project.size.width).toInt()
            val h = ceil(project.size.height).toInt()

            with(defaultSize) {
                // A missing dimension shows a suggested value as its hint rather than as text,
                // using the same ratio as the extension listener.
                if (!project.hasWidth())
                    requireView().findViewById<TextInputLayout>(R.id.tilWidth).hint =
                        ceil(if (project.hasHeight()) (original.width * h / original.height) else optimized.width).toInt().formatInt()

                if (!project.hasHeight())
                    requireView().findViewById<TextInputLayout>(R.id.tilHeight).hint =
                        ceil(if (project.hasWidth()) (original.height * w / original.width) else optimized.height).toInt().formatInt()
            }

            // A dimension the project lacks is left empty so its hint stays visible.
            requireView().findViewById<TextInputEditText>(R.id.etWidth).setText(
                if (project.hasWidth()) w.formatInt() else null
            )

            requireView().findViewById<TextInputEditText>(R.id.etHeight).setText(
                if (project.hasHeight()) h.formatInt() else null
            )

            // Re-formats typed numbers through formatInt; text that does not parse becomes null.
            requireView().findViewById<TextInputEditText>(R.id.etWidth).addTextReplacer { text ->
                text.asNumber?.formatInt()
            }

            requireView().findViewById<TextInputEditText>(R.id.etHeight).addTextReplacer { text ->
                text.asNumber?.formatInt()
            }

            // Typing a width turns the width hint back into its label. It also recomputes the
            // height hint, but only while the height field is empty.
            requireView().findViewById<TextInputEditText>(R.id.etWidth).addTextChangeListener { text, _, _, _ ->
                val w = text.toString().asNumber

                with(defaultSize) {
                    view?.findViewById<TextInputLayout>(R.id.tilWidth)?.run {
                        hint =
                            if (w == null) {
                                val h = view?.findViewById<TextInputEditText>(R.id.etHeight)?.textString?.asNumber

                                // takeIf falls back to the optimized width when the ratio gives
                                // zero or less. For example, a typed height of 0 yields 0, so the
                                // optimized width is shown instead.
                                ceil(if (h != null) (original.width * h / original.height).takeIf { it > 0f }
                                    ?: optimized.width else optimized.width).toInt().formatInt()
                            } else {
                                stringRes(R.string.width)
                            }
                    }

                    view?.findViewById<TextInputLayout>(R.id.tilHeight)?.run {
                        hint =
                            if (view?.findViewById<TextInputEditText>(R.id.etHeight)?.textString?.isEmpty() == true) {
                                ceil(if (w != null) (original.height * w / original.width).takeIf { it > 0f }
                                    ?: optimized.height else optimized.height).toInt().formatInt()
                            } else {
                                stringRes(R.string.height)
                            }
                    }
                }
            }

            // Mirrors the width listener with the roles of width and height swapped.
            requireView().findViewById<TextInputEditText>(R.id.etHeight).addTextChangeListener { text, _, _, _ ->
                val h = text.toString().asNumber

                with(defaultSize) {
                    view?.findViewById<TextInputLayout>(R.id.tilHeight)?.run {
                        hint =
                            if (h == null) {
                                val w = view?.findViewById<TextInputEditText>(R.id.etWidth)?.textString?.asNumber

                                ceil(if (w != null) (original.height * w / original.width).takeIf { it > 0f }
                                    ?: optimized.height else optimized.height).toInt().formatInt()
                            } else {
                                stringRes(R.string.height)
                            }
                    }

                    view?.findViewById<TextInputLayout>(R.id.tilWidth)?.run {
                        hint =
                            if (view?.findViewById<TextInputEditText>(R.id.etWidth)?.textString?.isEmpty() == true) {
                                ceil(if (h != null) (original.width * h / original.height).takeIf { it > 0f }
                                    ?: optimized.width else optimized.width).toInt().formatInt()
                            } else {
                                stringRes(R.string.width)
                            }
                    }
                }
            }

            // The IME action on the height field hides the keyboard and triggers the same resize
            // as tapping the button.
            requireView().findViewById<TextInputEditText>(R.id.etHeight).onImeAction {
                view?.findViewById<TextInputEditText>(R.id.etHeight)?.hideKeyboard()
                view?.findViewById<Button>(R.id.bResize)?.callOnClick()
            }

            // When the first coordinate of the screen size is at most 320, the resize button's
            // side padding is removed and its top and bottom padding are kept.
            if (displayMetrics.screenSize(true, null).x <= 320)
                requireView().findViewById<Button>(R.id.bResize).setPadding(
                    0,
                    requireView().findViewById<Button>(R.id.bResize).paddingTop,
                    0,
                    requireView().findViewById<Button>(R.id.bResize).paddingBottom
                )

            // Reads both fields, validates them, and writes the new size to the project.
            requireView().findViewById<Button>(R.id.bResize).setOnClickListener {
                val w = view?.findViewById<TextInputEditText>(R.id.etWidth)?.run {
                    log(this)

                    // Empty or non-numeric text becomes -1, so the checks below treat it as not
                    // given. A vanished field ends the click early.
                    textString.asNumber ?: -1
                } ?: return@setOnClickListener
                val h = view?.findViewById<TextInputEditText>(R.id.etHeight)?.run {
                    log(this)

                    textString.asNumber ?: -1
                } ?: return@setOnClickListener

                // Both dimensions must be positive unless the project has video or image segments.
                // In that case one or both may be left out.
                if ((w <= 0 || h <= 0) && project.videoAndImageSegments.isEmpty()) {
                    if (w <= 0)
                        view?.findViewById<TextInputEditText>(R.id.etWidth)?.setErrorForField(R.string.please_specify)
                    if (h <= 0)
                        view?.findViewById<TextInputEditText>(R.id.etHeight)?.setErrorForField(R.string.please_specify)
                } else {
                    // Stored before checking, so hasWidth and hasHeight reflect the new values.
                    project.size = Size(w, h)

                    // If only one dimension counts as set and either rounded value is not
                    // positive, the size is cleared to -1×-1 and nothing is saved.
                    if (project.hasWidth() != project.hasHeight() &&
                        (ceil(project.size.width).toInt() <= 0 || ceil(project.size.height).toInt() <= 0)
                    ) {
                        // A positive width means the height is the one missing, so the error goes
                        // on the height field.
                        if (ceil(project.size.width).toInt() > 0) {
                            project.size = Size(-1, -1)
                            view?.findViewById<TextInputEditText>(R.id.etHeight)?.setErrorForField(R.string.please_specify)
                        } else {
                            project.size = Size(-1, -1)
                            view?.findViewById<TextInputEditText>(R.id.etWidth)?.setErrorForField(R.string.please_specify)
                        }
                    } else {
                        project.updateVideoProject(applyPropertiesSynchronously = true)
                    }
                }
            }

            // The seek bar and the quality text field are kept in step. Every change updates
            // project.quality, but only a user's change saves the project.
            requireView().findViewById<SeekBar>(R.id.sbQuality).bind(
                requireView().findViewById<TextInputEditText>(R.id.etQuality),
                initialValue = project.quality
            ) { p, fromUser ->
                project.quality = p

                if (fromUser)
                    project.updateVideoProject()
            }
        } else {
            (requireView().findViewById<TextInputLayout>(R.id.tilName).layoutParams as ViewGroup.MarginLayoutParams).apply {
                bottomMargin = topMargin
            }
        }
    }

    /**
     * Shows the free width and height fields when the project has no fixed size list, and the size
     * spinner when it has one; quality controls appear only for non-GIF projects. Every control is
     * hidden when not editing.
     */
    fun refreshControls() {
        val animatedPreviewTemplate = !project.isGif
        val availableDimensions = project.availableSizes

        view?.findViewById<TextInputLayout>(R.id.tilWidth)?.visibility =
            if (editing && availableDimensions == null) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tvX)?.visibility =
            if (editing && availableDimensions == null) View.VISIBLE else View.GONE
        view?.findViewById<TextInputLayout>(R.id.tilHeight)?.visibility =
            if (editing && availableDimensions == null) View.VISIBLE else View.GONE

        view?.findViewById<Button>(R.id.bResize)?.visibility =
            if (editing && availableDimensions == null) View.VISIBLE else View.GONE

        view?.findViewById<Spinner>(R.id.sSize)?.visibility =
            if (editing && availableDimensions != null) View.VISIBLE else View.GONE

        view?.findViewById<TextView>(R.id.tvQuality)?.visibility =
            if (editing && animatedPreviewTemplate) View.VISIBLE else View.GONE
        view?.findViewById<SeekBar>(R.id.sbQuality)?.visibility =
            if (editing && animatedPreviewTemplate) View.VISIBLE else View.GONE
        view?.findViewById<TextInputEditText>(R.id.etQuality)?.visibility =
            if (editing && animatedPreviewTemplate) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tvPercent)?.visibility =
            if (editing && animatedPreviewTemplate) View.VISIBLE else View.GONE

        // Detached first so that replacing the adapter and setting the initial selection below
        // cannot overwrite project.size.
        view?.findViewById<Spinner>(R.id.sSize)?.onItemSelectedListener = null

        if (availableDimensions != null) {
            val sizes: List<Size> = availableDimensions

            view?.findViewById<Spinner>(R.id.sSize)?.run {
                adapter = ArrayAdapter(
                    lifecycleActivity ?: return,
                    R.layout.item_spinner,
                    sizes.map { "${it.width.toInt().formatInt()} × ${it.height.toInt().formatInt()} px" }
                ).apply {
                    setDropDownViewResource(R.layout.item_spinner_dropdown)
                }
            }

            // Picks the last size whose height does not exceed the project's. With heights 480,
            // 720 and 1080 and a project height of 900, this is index 1; if none fits, index 0.
            view?.findViewById<Spinner>(R.id.sSize)?.setSelection(
                sizes.indexOfLast { it.height <= project.size.height }.coerceAtLeast(0),
                false
            )

            // A choice here sets the size, mirrors it into the hidden width and height fields, and
            // saves synchronously.
            view?.findViewById<Spinner>(R.id.sSize)?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, selected: View?, position: Int, id: Long) {
                    val option = sizes[position]

                    project.size = option

                    requireView().findViewById<TextInputEditText>(R.id.etWidth).setText(
                        if (project.hasWidth()) option.width.formatFloat() else null
                    )

                    requireView().findViewById<TextInputEditText>(R.id.etHeight).setText(
                        if (project.hasHeight()) option.height.formatFloat() else null
                    )

                    project.updateVideoProject(applyPropertiesSynchronously = true)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        } else {
            // With no fixed sizes, the spinner's adapter is cleared.
            view?.findViewById<Spinner>(R.id.sSize)?.adapter = null
        }
    }

    /**
     * Returns the caught Throwable, or null on success or when the view is gone, so callers can
     * ignore or inspect a failure.
     */
    fun applyProjectName(): Throwable? = try {
        view?.findViewById<TextInputEditText>(R.id.etProjectName)?.textString?.let { name ->
            val newTitle =
                (if (name matches """.+?\.[a-zA-Z0-9]{1,4}""".toRegex()) {
                    name.substringBeforeLast('.')
                } else {
                    name
                }).ifBlank {
                    project.id
                }

            project.uniqueTitle = newTitle

            // Writes the final title back, so the field shows what was stored.
            view?.findViewById<TextInputEditText>(R.id.etProjectName)?.setText(newTitle)

            project.updateVideoProject()

            // The last-edited record (it holds the project's id) is refreshed only if it already
            // points at this project.
            if (project.id == prefs.readString("prefsKeyLastEditedVideoProject"))
                project.saveLastEdited(lifecycleActivity)
        }

        null
    } catch (t: Throwable) {
        // Failures are logged and returned rather than rethrown, so dismissing the dialog is not
        // interrupted.
        logException(5, t)

        t
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Runs before super.onDismiss, while the name field can still be read.
        applyProjectName()

        super.onDismiss(dialog)
    }

    // Item interface --------------------------------------------------------------------------------

    override fun onItemClick(v: View, position: Int) {
        // The clicked VideoAction itself is sent as the event's data, and its lower-case name is
        // used only for analytics.
        val itemId = items[position]
        val itemName = itemId.nameLowerCase

        Analytics.logEvent("Video option clicked", BroadcastHelper.paramsOf("option" to itemName))

        // Clearing focus triggers the name field's focus listener, so the name is committed before
        // the dialog goes away.
        view?.findViewById<TextInputEditText>(R.id.etProjectName)?.clearFocus()

        dismiss()

        // The event carries requestNumber, so the receiver can tell which request this dialog
        // answered.
        Event("cmdExecuteAction", number = requestNumber.toInt(), data = itemId).post(0L)
    }
}
