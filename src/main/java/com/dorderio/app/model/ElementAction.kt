package com.dorderio.app.model

import android.content.Context
import android.graphics.Color

/**
 * An action the editor offers for an element (a tool of the actions bar), for example "Fill
 * color" or "Bring to front". Actions that group others ("Rotate", "Text style") hold them as
 * [subActions]; [option] tells actions of one type apart, such as the colors of a vector. The icon
 * is the drawable "editor_<type>" and the label the string "action_<type>" (type in snake case),
 * falling back to the type's name.
 */
class ElementAction(
    context: Context?,
    var type: ElementActionType,
    val element: EditorElement,
    val option: String? = null
) {
    /** The actions this one opens. */
    val subActions: MutableList<ElementAction> = mutableListOf()

    /** The choices of a multiple-choice action, such as the alignments. */
    val options: List<ElementAction> get() = subActions

    val actionType: ElementActionType get() = type

    val action: ElementActionType get() = type

    private val resources = context?.resources
    private val packageName = context?.packageName

    /** The drawable resource of the action's icon, or 0 if the app has none for it. */
    var icon: Int = iconRes()

    var label: String = labelText()

    /**
     * The color the icon shows: for color actions the element's current color (for a vector
     * color, the color of the shape named by [option]); 0 for every other action.
     */
    var tint: Int = colorFor(context)

    /** The actions this one opens, as the older editor screens name them. */
    val children: List<ElementAction> get() = subActions

    fun iconRes(): Int = resources?.getIdentifier("editor_${type.snakeName}", "drawable", packageName) ?: 0

    fun labelText(): String =
        resources?.getIdentifier("action_${type.snakeName}", "string", packageName)?.takeIf { it != 0 }?.let { resources?.getString(it) }
            ?: type.name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")

    /** The icon color for the element's current state (see [tint]). */
    fun colorFor(context: Context?): Int = when (type) {
        ElementActionType.FillColor -> element.fillColor.toColor()
        ElementActionType.TextColor -> element.textColor.toColor()
        ElementActionType.StrokeColor, ElementActionType.Stroke -> element.strokeColor.toColor()
        ElementActionType.VectorFillColor -> (element.vectorShapes?.firstOrNull { it.id == option }?.fillColor ?: option).toColor()
        else -> 0
    }

    override fun equals(other: Any?) = other is ElementAction && other.type == type && other.option == option && other.element.id == element.id

    override fun hashCode() = 31 * type.hashCode() + (option?.hashCode() ?: 0)

    override fun toString() = if (option != null) "${type.name}($option)" else type.name

    private companion object {
        val ElementActionType.snakeName: String
            get() = name.replace(Regex("(?<=[a-z0-9])(?=[A-Z])"), "_").lowercase()

        fun String?.toColor(): Int = this?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: 0
    }
}
