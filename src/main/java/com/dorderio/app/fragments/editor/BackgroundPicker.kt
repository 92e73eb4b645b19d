/*
 * Lets the editor pick a background from one of two sources: a fixed image list taken from the app
 * config, or server categories and search pages. onCreate reads the config and builds
 * imageElements. When that list exists, it takes over the shown items and turns off category mode.
 * In category mode, categories come from api/search/category and pages come from
 * api/search/backgrounds, both parsed into EditorElements. setItems always prepends optional
 * "transparent" and "color" entries, and a selection is posted as a cmdElementSelected event.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.reformatUploadedUrl
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.util.nameLowerCase
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import org.json.JSONArray
import org.json.JSONObject
import extensions.lifecycleActivity

class BackgroundPicker : ElementPicker() {
    override val screen = Screen.BACKGROUND_PICKER

    override val categoryKey: String = imagePicker.dropDown.backgroundCategory.key

    /**
     * Set in onCreate from the appConfig entry named after the background type. It stays null when
     * that entry is absent.
     */
    protected var config: JSONObject? = null
    /**
     * Non-null only when the config has images.list. It then replaces the server-driven items.
     */
    private var imageElements: List<EditorElement>? = null

    override fun setItems(items: Collection<Licenseable>?) {
        // A null collection is passed to super unchanged, so no extra entries are added.
        super.setItems(items?.let {
            val transparentColor = mutableListOf<Licenseable>()

            // && binds tighter than ||. Outside the Dorderio app both entries always come first.
            // Inside it, a config is required and basic.color must not be false.
            if (!isDorderioApp || config != null && config!!.optJSONObject("basic")?.optBoolean("color") != false) {
                // A missing "basic" object yields null and counts as allowed. A "basic" object
                // with no "image" key yields false from optBoolean, so the transparent entry is
                // dropped.
                if (config == null || config!!.optJSONObject("basic")?.optBoolean("image") != false)
                    transparentColor += EditorElement(id = "id_transparent", type = ElementType.background)

                // Whenever the outer condition holds, the color entry is added and carries
                // backgroundPermissions.
                transparentColor += EditorElement(id = "id_color", type = ElementType.background).apply {
                    permissions = backgroundPermissions
                }
            }

            // The extra entries always come before the incoming items.
            transparentColor + it
        })
    }

    // Design category picker ------------------------------------------------------------------------------------------------------------------------------

    override fun reloadElements() {
        // If the request has no result, a connection or error toast appears, but only when the
        // picker is visible to the user.
        FirestarterK<JSONArray>(lifecycleActivity, "api/search/category?type=background") { response ->
            val data = response.result
            if (data != null)
                setCategories(data.mapJsonObjectsTo(ArrayList()) { joCategory -> joCategory.optStringNullWithDefaults("name") })
            else if (userVisible)
                toastCheckConnectionOrErrorDefault()
        }
    }

    /**
     * Category mode needs both no configured image list and the function_use_dorderio_background
     * function.
     */
    override val isCategoryPicker get() = imageElements == null && hasFunction("function_use_dorderio_background")

    /**
     * Outside category mode nothing is fetched. The local list is redrawn and the refresh is ended
     * at once.
     */
    override fun onPageLoadStarted(append: Boolean) {
        if (isCategoryPicker) {
            getPageFromUrl(append, "api/search/backgrounds")
            super.onPageLoadStarted(append)
        } else {
            refreshAdapter()
            refreshFinished()
        }
    }

    /**
     * getString throws when "id" or "url" is missing, so one malformed entry fails the whole page.
     */
    override fun parseElements(jaData: JSONArray, jo: JSONObject?, append: Boolean): List<EditorElement> =
            (0 until jaData.length()).map { jaData.getJSONObject(it) }.map {
                EditorElement(it.getString("id"), type = ElementType.background).apply {
                    this.dict = it
                    url = it.getString("url")
                    // Every "-web." in the URL is replaced. For example, "a-web.jpg" gives the
                    // thumbnail "a-thumb.jpg".
                    thumbUrl = url!!.replace("-web.", "-thumb.")
                }
            }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)
        // Publishes the current elements into the shared imagePicker background list.
        imagePicker.imageList.backgrounds.set(getElements())
    }

    override fun onElementSelected(item: Licenseable, view: View, position: Int) {
        // Configured images all have id "background" (see onCreate), so their URL is posted with
        // the background restricted type. Any other item is posted as the element itself.
        if ((item as? EditorElement)?.id == "background") {
            Event(
                "cmdElementSelected",
                text = item.url,
                restrictedContentType = RestrictedContentType.background,
            ).post(0L)
        } else {
            Event("cmdElementSelected", item).post(0L)
        }
    }

    /**
     * The configured list wins. Otherwise server items are shown only with the background
     * function, and an empty list is shown without it.
     */
    override fun getShownItems(): List<Licenseable> = imageElements ?: if (hasFunction("function_use_dorderio_background")) super.getShownItems() else emptyList()

    override fun hasPaginationEnabled() = isCategoryPicker && isPaginationDisabled()

    // LifeCycle --------------------------------------------------------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        config = appConfig.optJSONObject(ElementType.background.nameLowerCase)
        // Each string in images.list becomes its own EditorElement, and all of them share the id
        // "background".
        imageElements = config?.optJSONObject("images")?.optJSONArray("list")?.let { EditorElement.stringList(it) }?.map {
            EditorElement("background", type = ElementType.background).apply {
                url = it

                // Only URLs starting with "http" get a "/thumb/" thumbnail URL. Other strings keep
                // their thumbUrl unset here.
                if (it.startsWith("http"))
                    thumbUrl = it.reformatUploadedUrl("/thumb/")
            }
        }
    }
}
