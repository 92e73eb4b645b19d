/*
 * Decides what a repeated tap on an element action does: it either calls onElementAction again
 * with reopen set, or it clears the editor state. The choice depends on the secondary tools view
 * and on which picker screen is current and attached. The media license payment screen blocks both
 * outcomes.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.ElementAction
import f0.FragmentUtils

class SameActionOnElement(private val sameAction: ElementAction, private val sameSubAction: ElementAction?, private val element: EditorElement,
                          private val actions: List<ElementAction>, private val activity: EditorActivity,
                          private val userSelectedElement: Boolean) : () -> Unit {
    override fun invoke() {
        val screen = activity.currentScreen

        // While payment is current, neither clearing nor reopening runs.
        if (screen?.screenInfo == Screen.PULL_OUT_MEDIA_LICENSE_PAYMENT)
            return

        // Re-run the action only if secondary tools are open or the open picker already serves it
        if (activity.secondaryToolsView == null && !(screen != null && FragmentUtils.isAttached(screen) && when (screen.screenInfo) {
            // The element picker counts only for ReplaceElement on a logo, icon or sticker element
            // that has no image options.
            Screen.PULL_OUT_ELEMENT_PICKER -> {
                sameAction.type == ElementActionType.ReplaceElement &&
                    (element.type == ElementType.logo || element.type == ElementType.icon || element.type == ElementType.elementSticker || element.type == ElementType.svgSticker) &&
                    element.imageOptions() == null
            }
            // The photo picker likewise needs ReplaceImage on an image or image sticker that has
            // no image options.
            Screen.PULL_OUT_PHOTO_PICKER -> {
                sameAction.type == ElementActionType.ReplaceImage &&
                    (element.type == ElementType.image || element.type == ElementType.imageSticker) &&
                    element.imageOptions() == null
            }
            Screen.PULL_OUT_TEXT_PICKER -> {
                sameAction.type == ElementActionType.ReplaceText
            }
            Screen.PULL_OUT_FONT_PICKER -> {
                sameAction.type == ElementActionType.TextFont
            }
            // HighlightColor always matches an open color picker, while text, fill and stroke
            // colors match only when the element has no color options.
            Screen.PULL_OUT_COLOR_PICKER -> {
                when (sameAction.type) {
                    ElementActionType.HighlightColor -> true
                    ElementActionType.TextColor,
                    ElementActionType.FillColor,
                    ElementActionType.StrokeColor -> {
                        element.colorOptions() == null
                    }
                    else -> false
                }
            }
            else -> false
        })) {
            activity.clearEditorState()
        } else {
            // Position of the action in the given list, where indexOf gives -1 if the action is
            // absent.
            val index = actions.indexOf(sameAction)

            // With a sub-action, the sub-action is reopened and the parent action is passed
            // alongside it.
            if (sameSubAction != null)
                activity.onElementAction(sameSubAction, index, sameAction, reopen = true)
            else
                activity.onElementAction(sameAction, index, reopen = true)
        }
    }
}
