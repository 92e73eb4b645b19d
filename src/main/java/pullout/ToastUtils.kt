package pullout

import com.dorderio.app.Screen
import com.dorderio.app.model.ElementType
import common.ScreenId

/**
 * The editor's element picker (PULL_OUT_ELEMENT_PICKER, opened by EditorActivity.showElementPicker):
 * shapes, stickers, the online elements and the brand kit's icons and logos. When the editor opens
 * it for an element ("argElementType", the ordinal of its [ElementType]), the picker of that kind
 * of element shows first.
 */
class ToastUtils : PullOutPicker() {

    override val screen: ScreenId = Screen.PULL_OUT_ELEMENT_PICKER

    override fun addPickers() {
        addPage(Screen.SHAPE_PICKER)
        addPage(Screen.STICKER_PICKER)
        addPage(Screen.ONLINE_ELEMENT_PICKER)
        addPage(Screen.BRAND_KIT_ICONS)
        addPage(Screen.BRAND_KIT_LOGOS)

        val type = arguments?.takeIf { it.containsKey("argElementType") }
            ?.getInt("argElementType")
            ?.let { ElementType.values().getOrNull(it) }
        val first = when (type) {
            ElementType.shape -> Screen.SHAPE_PICKER
            ElementType.sticker, ElementType.svgSticker, ElementType.elementSticker -> Screen.STICKER_PICKER
            ElementType.icon -> Screen.BRAND_KIT_ICONS
            ElementType.logo -> Screen.BRAND_KIT_LOGOS
            else -> null
        }
        if (first != null)
            selectPage(first)
    }
}
