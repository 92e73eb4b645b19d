package pullout

import com.dorderio.app.Screen
import common.ScreenId

/**
 * The editor's text picker (PULL_OUT_TEXT_PICKER): the standard texts to add (a heading, a
 * subheading, body text) and the brand kit's texts.
 */
class PullOutTextPicker : PullOutPicker() {

    override val screen: ScreenId = Screen.PULL_OUT_TEXT_PICKER

    override fun addPickers() {
        addPage(Screen.TEXT_BANNER_PICKER)
        addPage(Screen.BRAND_KIT_TEXTS)
    }
}
