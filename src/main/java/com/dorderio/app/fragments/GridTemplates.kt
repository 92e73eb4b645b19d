/*
 * Shows grid templates as recycler cells, each drawn by a WebView from an SVG file kept in the
 * svgCache folder. fetchItems first makes sure a placeholder PNG has been copied from the assets
 * into that folder and then calls itself again. Once the PNG exists, it requests arrangements for
 * a window of three photo counts and writes each arrangement's SVG to its cache file. It then
 * stores the items in Cache.templatesByKey under transitionName and hands them to the adapter on
 * the UI thread. Pagination is off, and the window position lives in the shared pagination data as
 * lastStartIndex.
 */
package com.dorderio.app.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import common.ScreenId
import common.cacheDir as appFolder
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.forEachJsonObject
import com.dorderio.app.utilities.isLoggedIn
import com.dorderio.app.utilities.toastCheckConnectionOrError as showCheckConnectionOrErrorToast
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed as runWithDelay
import com.dorderio.core.util.doAsync
import com.dorderio.flyers.R
import extensions.setWebViewDefaults as configureWebView
import extensions.isAlive
import androidx.core.net.toUri
import logging.Logger2
import com.dorderio.app.model.GridTemplate as GridTemplateItem
import com.dorderio.app.model.RecyclerItem
import okhttp3.FormBody
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import java.io.File

class GridTemplates : Templates() {

    override val screen: Screen
        get() = Screen.GRID_TEMPLATES
    override val screenType: ScreenId = Screen.GRID_TEMPLATES
    /**
     * The suffixed name serves as the Cache.templatesByKey key in fetchItems and as the prefix of
     * every cell's WebView transition name in bind.
     */
    override val transitionName: String
        get() = super.transitionName + "_grids"
    override val isPaginationAllowed: Boolean
        get() = false
    override val isAddingPageFlow: Boolean
        get() = false
    override fun hasCachedPage(): Boolean
        {
            // lastStartIndex is set to the upper end of the last successful photo-count window, so
            // it grows by three per non-refresh fetch.
            val paginationData = getPaginationData()

            val lastStartIndex = paginationData.lastStartIndex
            // Reports a cached page only while the last requested photo count is below
            // Dorderio.retryLimit.
            return lastStartIndex < Dorderio.retryLimit
        }
    /**
     * True in every flow except the two change-template flows.
     */
    override val isAddPageOnly: Boolean
        get() = lastPickTemplateFlow != PickTemplateFlow.CHANGE_TEMPLATE &&  lastPickTemplateFlow != PickTemplateFlow.EDITOR_CHANGE_TEMPLATE

    override fun fetchItems(refresh: Boolean) {
        val folder = File(appFolder, "svgCache")
        folder.mkdirs()

        if( !File(folder, "imageplaceholder_no_text.png").exists() ){
            // copy the placeholder image from the assets into the svg cache first, then fetch again
            doAsync {
                val folder = File(appFolder, "svgCache")
                folder.mkdirs()

                // Locking on the class object keeps two fetches from writing the placeholder at
                // the same time; the check is repeated inside the lock so a fetch that waited does
                // not copy the file again.
                synchronized(GridTemplates::class.java) {
                    val folder = File(appFolder, "svgCache")
                    folder.mkdirs()

                    if (!File(folder, "imageplaceholder_no_text.png").exists()) {
                        // If the fragment or its activity is gone, nothing is copied, but the
                        // re-fetch below is still scheduled.
                        weakRef.get()?.activity?.assets?.open("imageplaceholder_no_text.png")?.use { inputStream ->
                            val folder = File(appFolder, "svgCache")
                            folder.mkdirs()

                            File(folder, "imageplaceholder_no_text.png").outputStream().use {
                                inputStream.copyTo(it)
                            }
                        }
                    }

                    // Re-runs the fetch with the same refresh flag, which now reaches the network
                    // branch when the placeholder was written.
                    uiThread { it.fetchItems(refresh) }
                }
            }
        }
        else {

            val dataKey = transitionName
            val paginationData = getPaginationData()
            // A refresh always restarts at one photo; otherwise the window continues after the
            // last one, e.g. lastStartIndex 3 gives currentStart 4.
            val currentStart = if (refresh) 1 else paginationData.lastStartIndex + 1
            // Despite its name this is the upper bound of the window, currentStart + 2, so 1 gives
            // 3 and 4 gives 6.
            val startIndex = currentStart + 3 - 1

            Logger2.log("fetching grids for num of images: $currentStart - $startIndex")

            // The same cell size is sent to the server and used as the viewBox of every written
            // SVG.
            val cs = getCellSize(null, null)


            val requestBody = FormBody.Builder()
                    .add("min_photos", "$currentStart")
                    .add("max_photos", "$startIndex")
                    .add("width", "${cs.width}")
                    .add("height", "${cs.height}")
                    .build()

            FirestarterK<JSONObject>(activity, "grid/fetch", requestBody, notLoggedIn = !isLoggedIn) { result ->
                if (isAlive) {
                    if (result.data?.optString("STATUS") == "SUCCESS") {
                        // The window is recorded as soon as the status is SUCCESS, including when
                        // MESSAGE is empty or missing.
                        paginationData.lastStartIndex = startIndex
                        val array = result.data.optJSONArray("MESSAGE")
                        if (array != null && array.length() > 0) {
                            doAsync {
                                val jArrangement = array.getJSONObject(0).getJSONObject("arrangement")

                                // The key count of the first arrangement seeds the expected photo
                                // count for numbering.
                                val numOfPhotos = jArrangement.length()
                                var currentNumberOfPhotos = numOfPhotos
                                var currentIndex = 1
                                val items = ArrayList<RecyclerItem>()

                                array.forEachJsonObject { jsonObject ->
                                    val item = GridTemplateItem(jsonObject.getJSONObject("arrangement"))
                                    // Items that share a photo count are numbered 1, 2, 3 in
                                    // order; a differing count raises the expected count by
                                    // exactly one and restarts at 1, so counts 3, 3, 4 give
                                    // indices 1, 2, 1.
                                    if( item.photos.length() == currentNumberOfPhotos) {
                                        item.index = currentIndex
                                        currentIndex = item.index + 1
                                    }
                                    else {
                                        currentNumberOfPhotos += 1
                                        currentIndex = 1
                                        item.index = currentIndex++
                                    }

                                    // The cache file with false is where the SVG is written here
                                    // and later loaded by bind; the file with true holds the PNG
                                    // preview.
                                    val file = item.cacheFile(layoutFormat!!, false)
                                    if( !file.exists() ){
                                        // Giving every defs rect a gainsboro fill makes the photo
                                        // slots show as grey boxes.
                                        val modSVG = jsonObject.getString("defs").replace("<rect id", "<rect fill=\"gainsboro\" id")
                                        // Wraps the server's defs and svg fragments in one root
                                        // element that scales to the full size of the WebView.
                                        val html = """<svg viewBox="0 0 ${cs.width} ${cs.height}" width="100%" height="100%" xmlns="http://www.w3.org/2000/svg"
                        xmlns:xlink="http://www.w3.org/1999/xlink">
                        <defs id="layout_defs">$modSVG</defs>
                        <g class="main"><title>Main</title>${jsonObject.getString("svg")}</g></svg>"""

                                        html.byteInputStream().use { inputStream ->
                                            file.outputStream().use {
                                                inputStream.copyTo(it)
                                            }
                                        }

                                        items += item
                                    } else {
                                        items += item
                                    }
                                }

                                // A refresh replaces the cached list and reloads pages, while a
                                // later page appends only if a list already exists under the key.
                                if (refresh) {
                                    Cache.templatesByKey[dataKey] = items

                                    reloadPages(dataKey)
                                } else
                                    Cache.templatesByKey[dataKey]?.addAll(items)

                                uiThread { screen ->
                                    if (refresh)
                                        screen.setItems(items)
                                    else
                                        screen.addItems(items)

                                    screen.hideLoading()
                                }
                            }
                        } else {
                            // MESSAGE was missing or empty, so an error is shown and the loading
                            // state is cleared.
                            if (isEmpty())
                                showLoading()
                            showCheckConnectionOrErrorToast(R.string.could_not_fetch_templates)
                            hideLoading()
                        }
                    } else {
                        showCheckConnectionOrErrorToast(R.string.could_not_fetch_templates)
                        hideLoading()
                    }
                }
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        setupGrid(3)
    }

    override fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<RecyclerItem> {
        // View type 3 marks grid items; it must match getItemViewType and getItemLayoutId.
        return if (viewType  ==  3)
            GridViewHolder(view)
        else
            super.createViewHolder(view, viewType)
    }

    override fun getItemViewType(i: Int): Int {
        return if (items[i] is GridTemplateItem) 3 else super.getItemViewType(i)
    }

    override fun getItemLayoutId(viewType: Int): Int {
        return if (viewType == 3) R.layout.item_grid_template else super.getItemLayoutId(viewType)
    }

    override fun getPreviewUri(v: View, vhType: Int, item: RecyclerItem): Uri? {
        return (item as? GridTemplateItem)?.let { gridItem ->
            val view = v.findViewById<WebView>(R.id.wvTemplate)
            // The bitmap takes the WebView's current size, and the white fill makes transparent
            // SVG areas white in the PNG.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            view.draw(canvas)

            val file = gridItem.cacheFile(getFormatForItem(item)!!, true)
            file.outputStream().use {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                // The bitmap is recycled only after the PNG has been written to the stream.
                bitmap.recycle()
            }
            file.toUri()
        }
    }

    inner class GridViewHolder(v: View) : ViewHolder(v, true) {
        val webView = v.findViewById<WebView>(R.id.wvTemplate)

        init {
            val navBar = v.findViewById<View>(R.id.flTemplate)
            setRightCellSize(navBar)
            webView.configureWebView()
        }

        override fun bind(i: Int, item: RecyclerItem) {

            item as GridTemplateItem
            // Each cell's transition name is the screen's transitionName plus the adapter
            // position.
            webView.transitionName = "${this@GridTemplates.transitionName}_$i"

            // Loading a blank page first clears a recycled WebView so the previous item's grid is
            // not shown during the delay.
            webView.loadUrl("about:blank")

            runWithDelay {
                // Loads the SVG written by fetchItems from its local file URI.
                webView.loadUrl(item.cacheFile(getFormatForItem(item)!!, false).toUri().toString())
            }
        }
    }

}
