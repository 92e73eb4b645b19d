package com.dorderio.app.model

import android.content.Context
import android.graphics.Color
import androidx.core.content.res.ResourcesCompat
import com.dorderio.flyers.R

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

    /** The label; see [label]. */
    var title: String
        get() = label
        set(value) {
            label = value
        }

    /** The label as it reads for the element's state now (after a flip, say); see [labelText]. */
    @Suppress("UNUSED_PARAMETER")
    fun getTitle(context: Context?): String = labelText()

    /**
     * The color the icon shows: for color actions the element's current color (for a vector
     * color, the color of the shape named by [option]); 0 for every other action.
     */
    var tint: Int = colorFor(context)

    /** The actions this one opens, as the older editor screens name them. */
    val children: List<ElementAction> get() = subActions

    /** The label, as the debug console prints it. */
    val text: String get() = label

    /** Whether the action bar offers the action as usable; refreshed from [isEnabled]. */
    var enabled: Boolean = true

    /** Whether the action can be used on the element as it is now: a locked element only offers unlocking and the layers. */
    val isEnabled: Boolean
        get() = !element.locked || type == ElementActionType.Unlock || type == ElementActionType.Lock ||
            type == ElementActionType.Layers || type == ElementActionType.ManageLayers

    /**
     * Whether the setting the action toggles is on for the element now: bold, italic, underlined or
     * upper-case text, the text alignment, flips, the lock and the video switches. False for actions
     * that aren't toggles.
     */
    val state: Boolean
        get() {
            val settings = element.textSettings
            return when (type) {
                ElementActionType.Bold -> settings?.bold == true
                ElementActionType.Italic -> settings?.italic == true
                ElementActionType.Underline -> settings?.underlined == true
                ElementActionType.UpperCase -> settings?.uppercase == true
                ElementActionType.LowerCase -> settings != null && !settings.uppercase
                ElementActionType.JustifyLeft -> settings?.alignment == TextSettings.Alignment.left
                ElementActionType.JustifyCenter -> settings?.alignment == TextSettings.Alignment.center
                ElementActionType.JustifyRight -> settings?.alignment == TextSettings.Alignment.right
                ElementActionType.JustifyFull -> settings?.alignment == TextSettings.Alignment.flush
                ElementActionType.FlipHorizontal -> element.flippedHorizontally
                ElementActionType.FlipVertical -> element.flippedVertically
                ElementActionType.Lock, ElementActionType.Unlock -> element.locked
                ElementActionType.LockImage -> element.imageLocked
                ElementActionType.Autoplay -> element.autoPlay
                ElementActionType.Mute -> element.mute
                ElementActionType.Loop -> element.loop
                ElementActionType.VideoControls -> element.videoControls
                ElementActionType.Fullscreen -> element.fullscreen
                ElementActionType.MoveToNext -> element.moveToNext
                else -> false
            }
        }

    /** Whether the action is shown as switched on; set by [updateState]. */
    var isOn: Boolean = state
        private set

    /** Shows the action as switched on or off: on, the icon takes the active icon color; off, the element's color (see [tint]). */
    fun updateState(state: Boolean) {
        isOn = state
        tint = if (state) resources?.let { ResourcesCompat.getColor(it, R.color.iconActive, null) } ?: 0 else colorFor(null)
    }

    /** The label in the language of [context]: the string "action_<type>", else the type's name. */
    fun getLabel(context: Context): String =
        context.resources.getIdentifier("action_${type.snakeName}", "string", context.packageName).takeIf { it != 0 }?.let { context.getString(it) }
            ?: type.name.replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")

    /** The same as [getLabel]. */
    fun label(context: Context): String = getLabel(context)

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
