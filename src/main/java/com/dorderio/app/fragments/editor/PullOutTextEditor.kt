/*
 * Hosts the inline text editor shown in a pull-out, filling an edit field with the element's text
 * and posting every edit as cmdTextChanged. An emptied field posts the placeholder text instead of
 * an empty one. The editor closes through goBack when the field loses focus, when back is pressed
 * with no focus, or when the hide-keyboard button is tapped with no focus. The restrictions and
 * element type read in onCreate decide whether the font button is offered. Views go through a
 * cache that onDestroyView empties.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import androidx.annotation.LayoutRes
import com.dorderio.app.Screen
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getBooleanOrTrue
import com.dorderio.app.utilities.okHttpClient
import com.dorderio.app.utilities.showKeyboard as showKeyboardForEditText
import com.dorderio.app.utilities.test.textEditor
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.placeToaster as placeToasterRes
import com.dorderio.core.view.ImageView
import com.dorderio.flyers.R
import extensions.args as argumentBundle
import extensions.textArgument
import logging.Logger2
import org.json.JSONObject
import resources.getString as resString
import extensions.lifecycleActivity

class PullOutTextEditor : ScreenFragment() {
    override val screen = Screen.PULL_OUT_TEXT_EDITOR

    /**
     * True only between onResume and onPause; the focus listener checks it before closing the
     * editor.
     */
    private var resumed = false

    /**
     * Stays an empty object when no argRestrictions argument is given.
     */
    private var restrictions = JSONObject()
    private var elementType = ElementType.text

    private var viewCache: HashMap<Int, View>? = null

    init {
        okHttpClient
    }

    @get:LayoutRes
    override val layoutId get() = R.layout.fragment_pull_out_text_editor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (arguments?.containsKey("argRestrictions") == true)
            restrictions = JSONObject(argumentBundle().getString("argRestrictions")!!)

        if (arguments?.containsKey("argElementType") == true)
            // The argument is an ordinal of ElementType, so a value outside its range throws.
            elementType = ElementType.values()[argumentBundle().getInt("argElementType")]
    }

    override fun initContent(savedInstanceState: Bundle?) {
        // Hands the font button, the hide-keyboard button and the edit field to the textEditor
        // holders, passing null for any view that is not found.
        textEditor.button.font.set(findChildView(R.id.ivEditorShowFont) as ImageView?)
        textEditor.button.close.set(findChildView(R.id.ivEditorHideKeyboard) as ImageView?)
        textEditor.textField.text.set(findChildView(R.id.editText) as EditTextWithOnBack?)
        val text = textArgument()
        (findChildView(R.id.editText) as EditTextWithOnBack).setText(text)

        // The placeholder text is selected in full so the first keystroke replaces it; a failed
        // selection is only logged.
        if (text == resString(R.string.double_tap_on_text_to_edit)) {
            try {
                (findChildView(R.id.editText) as EditTextWithOnBack).setSelection(0, text.length)
            } catch (e: Throwable) {
                Logger2.log(6, e)
            }
        }

        (findChildView(R.id.editText) as EditTextWithOnBack).addTextChangeListener { text, _, _, _ ->
            Event("cmdTextChanged", if (text.isNotEmpty()) text.toString() else resString(R.string.double_tap_on_text_to_edit)).post(0)
        }

        (findChildView(R.id.editText) as EditTextWithOnBack).setOnEditTextImeBackListener(object : EditTextWithOnBack.OnImeBackListener {
            override fun onImeBack(ctrl: EditTextWithOnBack, text: String) {
                // The first back press only drops focus, and that focus loss makes the focus
                // listener below call goBack while resumed; a back press with no focus closes
                // directly.
                if (ctrl.hasFocus())
                    ctrl.clearFocus()
                else
                    goBack()
            }
        })

        (findChildView(R.id.editText) as EditTextWithOnBack).setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus && resumed)
                // Focus lost while the fragment is paused is ignored, so pausing does not close
                // the editor.
                goBack()
        }

        (findChildView(R.id.ivEditorHideKeyboard) as ImageView).placeToasterRes(R.string.done)
        (findChildView(R.id.ivEditorShowFont) as ImageView).placeToasterRes(R.string.action_font)

        (findChildView(R.id.ivEditorHideKeyboard) as ImageView).setOnClickListener {
            Logger2.d("Editor: HideKeyboard tapped")
            // Works in the same two steps as the IME back handler: a focused field only loses
            // focus, otherwise the editor closes.
            if ((findChildView(R.id.editText) as EditTextWithOnBack?)?.hasFocus() == true) {
                (findChildView(R.id.editText) as EditTextWithOnBack?)?.clearFocus()
            } else {
                goBack()
            }
        }

        // Native stickers always keep the font button; for other types it depends on the
        // text_font_family entry, read with getBooleanOrTrue from the restrictions object under
        // ElementType.text.inEditor, and the button is removed otherwise.
        if (elementType.isNativeSticker() || restrictions.optJSONObject(ElementType.text.inEditor).getBooleanOrTrue("text_font_family")) {
            (findChildView(R.id.ivEditorShowFont) as ImageView).setOnClickListener(FontClickListener.instance)
        } else {
            (findChildView(R.id.ivEditorShowFont) as ImageView).visibility = View.GONE
        }

        // The keyboard is shown only when lifecycleActivity is non-null.
        lifecycleActivity?.let {
            showKeyboardForEditText(it, findChildView(R.id.editText) as EditTextWithOnBack)
        }
    }

    class FontClickListener : View.OnClickListener {
        companion object {
            /**
             * One shared instance serves every click, since the listener holds no state.
             */
            val instance = FontClickListener()
        }

        override fun onClick(v: View) {
            Logger2.d("Editor: ivEditorShowFont tapped")
            Event("cmdShowFontPicker").post(0)
        }
    }

    override fun onPause() {
        // Cleared before super.onPause, so focus changes made while pausing already see false.
        resumed = false

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        resumed = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    // View caching ----------------------------------------------------------------------------------------------------

    fun findChildView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var v = viewCache!![id]
        if (v == null) {
            // Missing views are not cached and are looked up again on the next call.
            v = view?.findViewById<View>(id) ?: return null
            viewCache!![id] = v!!
        }
        return v
    }

    override fun clearViews() {
        viewCache?.clear()
    }
}
