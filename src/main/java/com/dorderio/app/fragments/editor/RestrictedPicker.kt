/*
 * Shows a fixed, non-paginated list of options from the fragment arguments, either as text rows or
 * as image thumbnails depending on the content type. onCreate reads the content type and the
 * options, which are either serialized EditorElement.Source objects (their thumbUrl values become
 * the option strings) or a plain string array. createItems turns those strings into the displayed
 * items. A click closes the picker and posts a cmdElementSelected event describing the chosen
 * option.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.base.runDelayed
import com.dorderio.app.fragments.editor.PickerRecyclerFragment as RecyclerFragment
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.base.recycler.loadUrl
import com.dorderio.core.util.failure as withFailureResource
import com.dorderio.core.util.withRecyclerSize
import com.dorderio.flyers.R
import com.google.gson.reflect.TypeToken
import resources.dp as dpToPx
import fragmentutil.argumentIndex
import extensions.args
import org.json.JSONObject

class RestrictedPicker : RecyclerFragment<String>() {

    /**
     * Subclassing keeps the generic list type, so argOptions can be deserialized as
     * List<EditorElement.Source>.
     */
    class OptionsTypeToken : TypeToken<List<EditorElement.Source>>()

    inner class ImageOptionViewHolder(view: View) : ViewHolder(view, true) {
        val image: ImageView = view.findViewById(R.id.ivImage)

        override fun bind(position: Int, item: String) {
            runAtPosition(position) {
                // A failed load shows empty_cover, and the image is sized to the recycler cell
                // with an 8dp margin.
                loadUrl(item, image) {
                    it.withFailureResource(R.drawable.empty_cover).withRecyclerSize(this, m = 8.dpToPx)
                }
            }
        }
    }

    inner class TextOptionViewHolder(view: View) : ViewHolder(view, true) {
        val label: TextView = view.findViewById(R.id.tvLabel)

        override fun bind(position: Int, item: String) {
            label.text = item
        }
    }

    override val screen = Screen.RESTRICTED_PICKER
    override val isPaginated = false
    override val isMediaContent: Boolean
        get() = contentType.let { it == RestrictedContentType.image || it == RestrictedContentType.video }
    override val layoutId: Int
        get() = R.layout.fragment_static_list

    private var contentType = RestrictedContentType.text
    /**
     * elementOptions and optionValues share indices with the displayed items, so a click position
     * selects the same option in each.
     */
    private var elementOptions = emptyList<EditorElement.Source>()
    private var optionValues = emptyList<String>()

    override fun onCreateView(savedInstanceState: Bundle?) {
        initRecycler(savedInstanceState)

        if (userVisible)
            refreshIfVisible()

        val p = 4.dpToPx

        recyclerView.setPadding(p, p, p, p)

        // With no options the picker closes itself after 100 ms instead of staying open empty.
        if (optionValues.isEmpty())
            runDelayed(100) { goBack() }
    }

    override val spanCount get() = when (contentType) {
        // Columns are the screen width divided by 120 on tablets or 100 otherwise, so 1080 px on a
        // phone gives 10; a result of 0 becomes 1.
        RestrictedContentType.image, RestrictedContentType.video -> (realScreenSize.x / (if (isTablet) 120 else 100)).takeIf { it > 0 } ?: 1
        RestrictedContentType.text-> 1
        else -> if (isLargeTablet) {
            if (isLandscape) 9 else 6
        } else if (isTablet) {
            if (isLandscape) 6 else 4
        } else {
            if (isLandscape) 3 else 2
        }
    }

    override fun createItems() = when (contentType) {
        RestrictedContentType.image, RestrictedContentType.video -> optionValues.map {
            // Options containing '{' are parsed as JSON and shown through their thumb_src field,
            // which is empty if that field is missing; other options are shown unchanged.
            it.takeIf { '{' in it }?.let { JSONObject(it).optString("thumb_src") } ?: it
        }
        else -> optionValues
    }

    override fun onListEmpty() {
    }

    override fun getItemLayout(viewType: Int) = when (contentType) {
        RestrictedContentType.text -> R.layout.item_text_option
        else -> R.layout.item_image_option
    }

    override fun createViewHolder(v: View, viewType: Int) = when (contentType) {
        RestrictedContentType.text -> TextOptionViewHolder(v)
        else -> ImageOptionViewHolder(v)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onItemClick(v: View, position: Int) {
        goBack()

        // The id is the displayed item, so for JSON options it is the thumbnail, while isVector is
        // read from the raw option JSON; video options are never vector.
        val id = items[position]
        val type = contentType
        // userOptions is null when the options arrived as a plain string array.
        val userOptions = elementOptions.getOrNull(position)
        val isVector = contentType != RestrictedContentType.video && optionValues[position].let {
            '{' in it && JSONObject(it).optBoolean("is_vector")
        }
        Event("cmdElementSelected", id, type = type, userOptions = userOptions, isVector = isVector).post()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The argument index is used as an ordinal of RestrictedContentType, so an out-of-range
        // index throws.
        contentType = RestrictedContentType.values()[argumentIndex]
        elementOptions = args.getDeserialized<List<EditorElement.Source>>("argOptions", OptionsTypeToken()) ?: elementOptions
        optionValues = if (elementOptions.isEmpty())
            // The same argOptions key must then hold a string array; if it does not, !! throws.
            args.getStringArray("argOptions")!!.toList()
        else
            elementOptions.map { it.thumbUrl }
    }
}
