/*
 * Lists shape elements one category at a time. Category names come either from the fixed
 * shapeCategories list or from a cmdGotShapeCategories event when requests are delegated.
 * fetchItems picks a category index and gets the data from the cache, from a cmdRequestShapes
 * event answered by cmdProcessShapes, or from a JSON file loaded through FirestarterK.
 * parseElements turns each shape path into an EditorElement that carries an inline SVG. showShapes
 * then caches the result and either replaces or appends the shown list. With no specific category
 * chosen, each page loads the next shape category in turn.
 */
package com.dorderio.app.fragments.editor

import android.os.Bundle
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.model.Licenseable
import com.dorderio.app.model.Size
import com.dorderio.app.model.paginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.test.elementPicker
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.util.normalized
import com.dorderio.core.base.recycler.updateItems
import com.dorderio.flyers.R
import resources.resourceId as getIdentifier
import resources.getString as getStringById
import extensions.isAlive as active
import logging.logDebug as logD
import org.json.JSONArray
import org.json.JSONObject

class ShapePicker : ElementPicker() {

    override val shouldShowSearch: Boolean
        get() = isSearchAllowed && category.isEmpty()
    override val screen = Screen.SHAPE_PICKER
    override fun getCategoriesDescription() = shapeCategoryKey

    /**
     * Set from argDelegateShapeRequests; it defaults to false when the argument is missing.
     */
    private var delegateShapeRequests = false

    private val shapeCategoryKey = elementPicker.dropDown.shapeCategory.key
    /**
     * Remembers the category a request was made for, so that replies arriving after the category
     * changed are ignored.
     */
    private var lastCategory = ""
    private var categoryIndex = -1

    override fun fetchItems(refresh: Boolean) {
        super.fetchItems(refresh)

        lastCategory = category
        // Positions in categories are one ahead of shapeCategories indices, which is why one is
        // subtracted here and added back when building cache keys.
        categoryIndex = categories.indexOf(category) - 1

        // An unknown category, or the entry before the first shape category, switches to paging
        // through all categories. A refresh starts at index 0; otherwise the next page is loaded,
        // so page 2 loads shapeCategories[3].
        if (categoryIndex < 0) {
            category = ""
            categoryIndex = if (refresh) 0 else paginationData.page + 1
        }

        // While paging, a category list cached earlier is reused and no request is made.
        if (!refresh && category.isEmpty() && categories.isNotEmpty()) {
            val key = "${screen.name}_${categories.getOrNull(categoryIndex + 1)}"
            val cachedItems = Cache.cacheAssets[key]

            if (cachedItems?.isNotEmpty() == true) {
                showShapes(cachedItems, true)
                return
            }
        }

        if (delegateShapeRequests)
            Event("cmdRequestShapes", categoryIndex).post()
        else FirestarterK<JSONObject>(activity, "assets/js/editor/modules/shapelib/${shapeCategories[categoryIndex]}.json") {
            if (lastCategory == category && active) {
                // Only a response holding a data array counts as success. Otherwise a toast is
                // shown if the fragment is visible, and the items are updated without new data.
                val jaElements = it.result?.takeIf { it.has("data") }?.getJSONArray("data")

                if (jaElements != null)
                    showShapes(parseElements(jaElements, it.result).toMutableList(), false)
                else {
                    if (userVisible)
                        toastCheckConnectionOrErrorDefault()

                    updateItems()
                }
            }
        }
    }

    override fun parseElements(jaData: JSONArray, parent: JSONObject?, strict: Boolean): List<EditorElement> {
        val elements = (0 until jaData.length()).map { jaData.getJSONObject(it) }.mapIndexed { index, joShape ->
            val base = if (joShape.has("size")) {
                joShape.getDouble("size").toFloat()
            } else if (parent?.has("size") == true) {
                parent.getDouble("size").toFloat()
            } else {
                // Default size
                300f
            }

            // With a base of 300: margin 15, a viewBox of 0 0 330.0 330.0, and a scale of 3 used
            // as the stroke width. The path is shifted by the margin so the stroke stays inside
            // the 100x100 image.
            val margin = (base / 20)
            val pathW = (base + (margin * 2)).toString()
            val pathViewBox = "0 0 $pathW $pathW"
            val scale = base / 100
            val path = joShape.getString("path")
            val fill = "#404E62"
            val stroke = "#405E7F"

            @Suppress("SpellCheckingInspection")
            val svgString = "<svg xmlns='http://www.w3.org/2000/svg' width='100' height='100' viewBox='$pathViewBox'>" +
                    "<path transform='translate($margin, $margin)' fill='$fill' stroke='$stroke' stroke-width='${scale}' stroke-dasharray='none' d='$path'></path>" +
                    "</svg>"
            logD("svg2: $svgString")

            // Ids are positions within the loaded array, so they repeat across categories.
            EditorElement(index.toString(), ElementType.shape).apply {
                this.svgString = svgString
                svgPath = path
                fillColor = fill
                strokeColor = stroke
                strokeWidth = scale
                size = Size(base, base)
            }
        }

        return elements
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        elementPicker.shapeList.set(recyclerView)
    }

    override val signInMessageRes
        get() = if (isLoggedIn) super.signInMessageRes else R.string.sign_in_to_gain_completely_free_access_to_hundreds_of_customizable_shapes

    fun showShapes(shapes: MutableList<Licenseable>, fromCache: Boolean) {
        // With a specific category, cached shapes are shown directly, an empty result only updates
        // the items, and fresh shapes are cached under cacheKey and then shown.
        if (fromCache && category.isNotEmpty()) {
            showElements(shapes)
        } else if (shapes.isEmpty() && category.isNotEmpty()) {
            updateItems()
        } else if (shapes.isNotEmpty() && category.isNotEmpty()) {
            Cache.cacheAssets[cacheKey] = shapes
            cacheItems()
            showElements(shapes)
        } else if (shapes.isNotEmpty()) {
            if (!fromCache) {
                // Loading the first page clears every per-category cache entry before this page's
                // shapes are stored under their own key.
                if (categoryIndex == 0) {
                    categories.forEach {
                        Cache.cacheAssets.remove("${screen.name}_$it")
                    }
                }

                categories.getOrNull(categoryIndex + 1)?.let {
                    val key = "${screen.name}_$it"
                    Cache.cacheAssets[key] = shapes
                    cacheItems(key)
                }
            }

            paginationData.page = categoryIndex
            // If categories holds one leading entry plus the 13 shape names, then lastIndex is 13
            // and paging stops once index 12 ("web") has loaded.
            paginationData.hasMore = categoryIndex < categories.lastIndex - 1
            if (categoryIndex == 0) {
                Cache.cacheAssets[cacheKey] = shapes
                cacheItems()
                showElements(shapes)
            } else {
                // Later pages are added to the combined cached list only if it exists, and they
                // are appended to the view rather than replacing it.
                Cache.cacheAssets[cacheKey]?.addAll(shapes)
                appendElements(shapes)
            }
        }

        onItemsUpdated()
    }

    override fun reloadElements() {
        @Suppress("SpellCheckingInspection")
        if (delegateShapeRequests)
            Event("cmdRequestShapeCategories").post()
        else
            setCategories(shapeCategories.mapTo(mutableListOf()) {
                val id = "shapes_$it".getIdentifier("string")
                // A string resource named shapes_<name> supplies the label when one exists;
                // otherwise the raw name is normalized.
                if (id != 0) getStringById(id) else normalized(it)
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        delegateShapeRequests = arguments?.getBoolean("argDelegateShapeRequests") == true
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)

        when (event.command) {
            "cmdProcessShapes" -> {
                // Delegated replies are applied only if the category has not changed since the
                // request.
                if (lastCategory == category)
                    showShapes(parseElements(event.data as JSONArray).toMutableList(), false)
            }

            "cmdGotShapeCategories" -> {
                @Suppress("UNCHECKED_CAST")
                setCategories(event.data as MutableList<String>)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        @Suppress("SpellCheckingInspection")
        val shapeCategories = listOf<String>(
                "basic",
                "animal",
                "arrow",
                "dialog_balloon",
                "electronics",
                "flowchart",
                "game",
                "math",
                "misc",
                "music",
                "object",
                "symbol",
                "web"
        )
    }

}
