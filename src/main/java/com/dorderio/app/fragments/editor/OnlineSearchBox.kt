/*
 * Search box shared by picker screens. setupListeners wires the field and buttons, and text is
 * shared as "cmdNewSearchString" events tagged with the posting box's hashCode. onNewSearchString
 * applies only events from other boxes, so boxes stay in sync without echoing their own posts.
 * onScreenChanged hides the keyboard and resets the hint and the visibility of the options, clear
 * and browse views for the new screen.
 */
package com.dorderio.app.fragments.editor

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.annotation.StringRes
import com.dorderio.app.Screen
import com.dorderio.app.fragments.create.SearchOptions
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.textString
import com.dorderio.flyers.R
import common.ScreenId
import helpers.hideKeyboard
import helpers.hideKeyboard as hideSoftInput

interface OnlineSearchBox {
    val activity: Activity?
    val screen: ScreenId

    val searchField: EditText?
    val clearButton: View?
    val optionsButton: View?
    val browseView: View?

    @StringRes
    fun getHint(index: Int, screen: ScreenId): Int

    @StringRes
    fun getSearchHint(screen: ScreenId) = when {
        screen == Screen.ONLINE_PHOTO_PICKER -> R.string.search_online_images
        screen == Screen.ONLINE_ELEMENT_PICKER -> R.string.search_icons_and_vectors
        screen.name.contains("DEVICE") -> R.string.search_folders_and_titles
        else -> android.R.string.search_go
    }

    fun setupListeners() {
        searchField?.setOnFocusChangeListener(SearchFocusChangeListener)
        searchField?.clearFocusOnImeAction {
            val text = (searchField?.textString ?: "")
            // The IME action broadcasts the whole current text, or "" if there is no field.
            Event("cmdNewSearchString", text, number = hashCode()).post3(0)
        }
        searchField?.addTextChangeListener { text, start, before, count ->
            clearButton?.visibility = if (text.isNotEmpty()) View.VISIBLE else View.GONE
        }
        optionsButton?.setOnClickListener(ShowSearchOptionsClickListener)
        clearButton?.setOnClickListener { v ->
            searchField?.setText(null)
            v.visibility = View.GONE
            Event("cmdNewSearchString", "", number = hashCode()).post3(0)

            // On the online photo picker, clearing keeps the keyboard and the focus.
            if (screen != Screen.ONLINE_PHOTO_PICKER) {
                // Without an activity, the keyboard is hidden through the field itself.
                activity?.hideKeyboard(searchField) ?: searchField?.hideSoftInput()
                searchField?.clearFocus()
            }
        }
    }

    fun onEventMainThread(event: Event)

    fun onNewSearchString(event: Event) {
        // Events carrying this box's own hashCode are ignored, so a box never re-applies text it
        // posted.
        if (event.command == "cmdNewSearchString" && event.number != hashCode())
            searchField?.setText(event.text)
    }

    fun onScreenChanged(position: Int, screen: ScreenId, fragment: ScreenFragment?) {
        activity?.hideKeyboard(searchField) ?: searchField?.hideSoftInput()
        searchField?.clearFocus()
        searchField?.setHint(getHint(position, screen))
        // With no fragment given, one is created from the screen just to test whether it offers
        // SearchOptions.
        optionsButton?.visibility = if ((fragment ?: screen.create()) is SearchOptions) View.VISIBLE else View.INVISIBLE
        clearButton?.visibility = if (!searchField?.textString.isNullOrEmpty()) View.VISIBLE else View.GONE
        // Browsing is offered for online pickers, device screens and brand kit screens outside the Dorderio app
        browseView?.visibility = if (screen == Screen.ONLINE_PHOTO_PICKER ||
                screen == Screen.ONLINE_ELEMENT_PICKER ||
                screen.name.contains("DEVICE") ||
                (screen.name.contains("BRAND_KIT") && !isDorderioApp())) View.VISIBLE else View.GONE
    }
}
