package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.TextSettings
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.runDelayed
import editor.ElementAction
import org.json.JSONObject
import views.ViewIds

abstract class EditorActivity : RecyclerActivity() {
    var selectedAction: ElementAction? = null

    var editorLayer: ViewIds? = null
    var hasChanges = false
    var elements: List<EditorElement> = ArrayList()

    var layerElements: List<EditorElement> = ArrayList()

    var restrictions: JSONObject? = null

    var currentTitle: String? = null

    fun getApplicableActionsForElements(calledFromUi: Boolean, editorElements: List<EditorElement>): List<ElementAction> =
        when {
            // An empty selection offers no actions.
            editorElements.isEmpty() -> ArrayList()
            editorElements.size == 1 -> {
                val element = editorElements.single()
                val actions: List<ElementAction> =
                    if (pickerFragment == null && (element.type == ElementType.group || !element.stickerTexts.isNullOrEmpty()))
                        // Copies are made so the element's own action list is not changed.
                        element.applicableActions.toMutableList().apply {
                            add(0, ElementAction(this@EditorActivity, ElementActionType.Layers, element))
                        }
                    else if (currentScreen2 != null && element.applicableActions.any { it.type == ElementActionType.RemoveBackground })
                        element.applicableActions.toMutableList().apply {
                            removeAll { it.type == ElementActionType.RemoveBackground }
                        }
                    else
                        element.applicableActions

                actions.also { list ->
                    if (calledFromUi) {
                        val selectedAction = selectedAction
                        if (selectedAction != null) {
                            // The parent is either the matching action itself or the action
                            // holding it as a sub-action. sub is set only in the second case.
                            val parent = list.find { it.type == selectedAction.type || it.subActions.any { it.type == selectedAction.type } }
                            val sub = parent?.takeIf { it.type != selectedAction.type }?.subActions?.find { it.type == selectedAction.type }

                            // The previous selection is dropped when it no longer applies, when it
                            // was Duplicate or VectorFillColor, or when the element kind changed.
                            // A change between two text types keeps it.
                            if (parent == null || selectedAction.type == ElementActionType.Duplicate || selectedAction.type == ElementActionType.VectorFillColor || (selectedAction.element.type != element.type && (!selectedAction.element.type.isText || !element.type.isText)))
                                clearEditorState()
                            else {
                                runDelayed { selectInitialAction(parent, sub, element, list) }
                            }
                        } else
                            clearEditorState()
                    }
                }
            }

            else -> {
                val element = EditorElement(ElementType.multiSelect.name, ElementType.multiSelect).apply {
                    val first = editorElements.first()

                    subElements = editorElements
                    // Highest opacity wins; the else branch always has two or more elements.
                    opacity = editorElements.map { it.opacity }.maxOrNull()!!
                    // Sign-dependent pick: if any rotation is negative the largest is taken,
                    // otherwise the smallest. For example, [-10, 5] gives 5 and [10, 30] gives 10.
                    // The list always has at least two entries here, so the !! cannot fail.
                    val rotations = editorElements.map { it.rotation }.let { if (it.isNotEmpty() && it.any { it < 0 }) it.maxOrNull() else it.minOrNull() }!!
                    rotation = rotations
                    imageLocked = editorElements.any { it.imageLocked }
                    flippedHorizontally = editorElements.any { it.flippedHorizontally }
                    flippedVertically = editorElements.any { it.flippedVertically }
                    // Smallest stroke among elements that have one, or 0 when none do.
                    strokeWidth = ArrayList<Float>().apply {
                        editorElements.forEach { element ->
                            element.strokeWidth?.let { add(it) }
                        }
                    }.minOrNull() ?: 0f
                    if (editorElements.all { it.strokeColor == first.strokeColor })
                        strokeColor = first.strokeColor
                    if (editorElements.all { it.fillColor == first.fillColor })
                        fillColor = first.fillColor
                    // The element with the most vector shapes supplies the template. A fill at
                    // index i is kept only if every element that has a shape at i agrees; elements
                    // with fewer shapes do not count.
                    vectorShapes = editorElements.maxByOrNull { it.vectorShapes?.size ?: 0 }?.vectorShapes?.mapIndexed { i, vector ->
                        EditorElement(vector.id, vector.type).apply {
                            val fills = ArrayList<String>().apply {
                                editorElements.forEach { element ->
                                    element.vectorShapes?.getOrNull(i)?.fillColor?.let { add(it) }
                                }
                            }

                            if (fills.all { it == vector.fillColor })
                                fillColor = vector.fillColor
                        }
                    }
                    vectorStrokes = editorElements.maxByOrNull { it.vectorStrokes?.size ?: 0 }?.vectorStrokes?.mapIndexed { i, vector ->
                        EditorElement(vector.id, vector.type).apply {
                            val fills = ArrayList<String>().apply {
                                editorElements.forEach { element ->
                                    element.vectorStrokes?.getOrNull(i)?.strokeColor?.let { add(it) }
                                }
                            }

                            if (fills.all { it == vector.strokeColor })
                                strokeColor = vector.strokeColor
                        }
                    }

                    // An element with the default font is preferred as the text source. A clone is
                    // taken so the flag changes below leave the source untouched.
                    textSettings = (editorElements.find { it.textSettings?.font?.isDefault == true }
                        ?: editorElements.find { it.textSettings != null })
                        ?.textSettings?.clone()
                    textSettings?.apply {
                        underlined = editorElements.any { it.textSettings?.underlined == true }
                        bold = editorElements.any { it.textSettings?.bold == true }
                        italic = editorElements.any { it.textSettings?.italic == true }
                        uppercase = editorElements.any { it.textSettings?.uppercase == true }
                    }
                    // Mixed alignments among text elements are shown as unknown.
                    if (editorElements.any { it.textSettings != null && it.textSettings?.alignment != textSettings?.alignment })
                        textSettings?.alignment = TextSettings.Alignment.unknown
                    val textSettings = editorElements.mapNotNull { it.textSettings }
                    // With no text element in the selection, this.textSettings is null, so the
                    // right-hand side is never evaluated and the !! is never reached.
                    this.textSettings?.paragraphSpacing = textSettings.map { it.paragraphSpacing }.maxOrNull()!!
                    this.textSettings?.lineSpacing = textSettings.map { it.lineSpacing }.maxOrNull()!!
                    this.textSettings?.letterSpacing = textSettings.map { it.letterSpacing }.maxOrNull()!!

                    autoPlay = editorElements.any { it.autoPlay }
                    moveToNext = editorElements.any { it.moveToNext }
                    videoControls = editorElements.any { it.videoControls }
                    fullscreen = editorElements.any { it.fullscreen }
                    loop = editorElements.any { it.loop }
                    mute = editorElements.any { it.mute }
                }

                // A sticker selected together with one of its own texts
                val isElementStickerLayers = editorElements.size == 2 && editorElements.last().stickerTexts?.contains(editorElements.first()) == true

                editorElements.flatMap { it.applicableActions }.forEach { action ->
                    val backgroundAction = element.applicableActions

                    // Single-element actions are dropped, except when a sticker is selected with
                    // one of its own texts. Layer-wide actions are also dropped when some selected
                    // elements are not in layerElements.
                    if (!isElementStickerLayers && (action.type in listOf(ElementActionType.EditText, ElementActionType.LayerOrderAll, ElementActionType.Filters, ElementActionType.UseAsBackground, ElementActionType.Crop, ElementActionType.RemoveBackground, ElementActionType.ReplaceImage, ElementActionType.ReplaceElement, ElementActionType.ConvertToImageBox, ElementActionType.Ungroup, ElementActionType.ReplaceVideo, ElementActionType.ViewVideo, ElementActionType.AddLink, ElementActionType.RemoveLink)
                            || (action.type == ElementActionType.FlipAll && editorElements.any { it.type == ElementType.image || it.type == ElementType.background || it.type == ElementType.logo || it.type == ElementType.icon || it.type == ElementType.sticker && !it.isVector })
                            || (layerElements.size < editorElements.size && action.type in listOf(ElementActionType.Group, ElementActionType.Delete, ElementActionType.Duplicate, ElementActionType.Unlock, ElementActionType.Lock, ElementActionType.Alignment)))
                    )
                        return@forEach

                    // Actions are merged by type plus option, so duplicates across elements appear
                    // once. Copies and their sub-actions are rebound to the multi-select element.
                    if (backgroundAction.none { action.type == it.type && action.option == it.option }) {
                        val newAction = ElementAction(this@EditorActivity, action.type, element, action.option)

                        action.subActions.forEach {
                            newAction.subActions.add(ElementAction(this@EditorActivity, it.type, element, it.option))
                        }

                        backgroundAction.add(newAction)
                    }
                }

                // TextStyleAll replaces the per-element TextStyle.
                element.applicableActions.takeIf { it.any { it.type == ElementActionType.TextStyleAll } }?.removeAll { it.type == ElementActionType.TextStyle }

                // If any element is unlocked, Lock is offered: an Unlock entry becomes Lock, or is
                // removed if Lock already exists. A fully locked selection keeps its actions.
                if (editorElements.any { !it.locked }) {
                    if (!element.applicableActions.any { it.type == ElementActionType.Lock })
                        element.applicableActions.find { it.type == ElementActionType.Unlock }?.apply { type = ElementActionType.Lock }
                    else
                        element.applicableActions.removeAll { it.type == ElementActionType.Unlock }
                }

                // Flipping and layer ordering need every layer to permit element_position, and
                // need at least one layer.
                if (layerElements.isEmpty() || layerElements.any { !it.permitted("element_position") })
                    element.applicableActions.removeAll {
                        it.type == ElementActionType.Flip || it.type == ElementActionType.FlipAll
                                || it.type == ElementActionType.LayerOrder || it.type == ElementActionType.LayerOrderAll
                    }

                if (isElementStickerLayers) {
                    element.applicableActions.removeAll {
                        it.type == ElementActionType.LayerOrderAll || it.type == ElementActionType.FlipAll || it.type == ElementActionType.Group
                    }
                    // Sorting by enum ordinal fixes the display order.
                    element.applicableActions.sortBy { it.type.ordinal }
                } else {
                    val allLayers = layerElements.size == editorElements.size
                    val fragment = pickerFragment

                    if (element.applicableActions.any { it.type == ElementActionType.Group }) {
                        if (layerElements.any { !it.permitted("element_grouping") })
                            element.applicableActions.removeAll { it.type == ElementActionType.Group }
                    } else if (allLayers)
                        element.applicableActions.add(ElementAction(this@EditorActivity, ElementActionType.Group, element))

                    if (allLayers && fragment == null)
                        element.applicableActions.add(ElementAction(this@EditorActivity, ElementActionType.Layers, element))

                    element.applicableActions.sortBy { it.type.ordinal }

                    if (allLayers) {
                        // Group goes right after Layers, or first when there is no Layers action
                        element.applicableActions.find { it.type == ElementActionType.Group }?.let { group ->
                            element.applicableActions.removeAll { it.type == ElementActionType.Group }
                            // Layers exists only when fragment is null, so Group lands right after
                            // it. Otherwise Group goes to the front.
                            val index = if (fragment == null) element.applicableActions.indexOfFirst { it.type == ElementActionType.Layers } + 1 else 0
                            element.applicableActions.add(index, group)
                        }
                    }
                }

                element.applicableActions
            }
        }
}
