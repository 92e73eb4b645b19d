/*
 * Shows a sheet dialog that lists a social target's boards from the Pinterest v1 API, page by
 * page, with a debounced search field and a form that creates a new board. Board lists are cached
 * in Cache.variantsByKey under a key built from the title, the target id and the current search
 * query, and getPaginationData supplies the cursor state. fetchItems stores each reply under the
 * key captured when the request started, and touches the adapter only if that key is still
 * current. Tapping a row posts a "cmdBoardSelected" event and dismisses the dialog, and a 401
 * reply sends the user to sign in again.
 */
package com.dorderio.app.widget

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.dorderio.app.fragments.PaginatedRecyclerDialogFragment
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.getPaginationData
import com.dorderio.app.model.setHasMore
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.test.boardPicker
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runDelayed
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.util.addTextChangeListener
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.core.util.iToast as showViewToastRes
import com.dorderio.core.util.textString
import com.dorderio.core.view.ImageView
import com.dorderio.core.view.TextInputEditText
import com.dorderio.flyers.R
import com.dorderio.app.model.Design
import com.dorderio.app.model.SocialTarget
import logging.Logger2
import adapters.SuggestionAdapter.Matcher as SearchMatcher
import okhttp3.FormBody
import java.net.URLEncoder
import org.json.JSONObject
import resources.getString as resourceString
import extensions.lifecycleActivity

class BoardPicker : PaginatedRecyclerDialogFragment<Design.DesignItem>() {
    override val title: String = "Board Picker"

    override val type: DialogScreenFragment.Type
        get() = DialogScreenFragment.Type.SHEET

    /**
     * Set in onCreate, and read by dataKey and getAccessTokenQuery, so neither may run before
     * onCreate.
     */
    lateinit var target: SocialTarget

    /**
     * Example: title "Board Picker", target id "42" and query "art" give "Board Picker_42_art",
     * and an empty query gives "Board Picker_42".
     */
    override fun getCacheKey(): String = dataKey.let { if (searchQuery.isNotEmpty()) "${it}_$searchQuery" else it }

    override val dataKey: String get() = "${title}_${target.id}"

    override fun getCachedItems() = Cache.variantsByKey[getCacheKey()] ?: emptyList()

    /**
     * The search frame depends on the unfiltered list under dataKey, not on the list being shown,
     * so it stays visible when a search returns nothing.
     */
    override fun setItems(items: Collection<Design.DesignItem>?) {
        super.setItems(items)

        checkForNewPage()

        view?.findViewById<FrameLayout?>(R.id.flSearch)?.run {
            isVisible = Cache.variantsByKey[dataKey]?.isNotEmpty() == true
        }
    }

    /**
     * View type -1 is left to the base class, and every other type uses the board row.
     */
    override fun createViewHolder(v: View, viewType: Int): RecyclerViewHolder<Design.DesignItem> =
            if (viewType != -1) BoardViewHolder(v)
            else super.createViewHolder(v, viewType)

    override fun getItemLayoutId(viewType: Int): Int =
            if (viewType != -1) R.layout.item_board
            else super.getItemLayoutId(viewType)

    override fun onItemClick(v: View, position: Int) {
        Event("cmdBoardSelected", items[position]).post(0L)
        dismiss()
    }

    override fun fetchItems(refresh: Boolean) {
        // This local key shadows the dataKey property and records which query the request belongs
        // to. If the user searches again before the reply arrives, the reply is still cached under
        // the old key, but the adapter is left alone.
        val dataKey = getCacheKey()
        val paginationData = getPaginationData()
        val cursor = paginationData.cursor
        // A refresh ignores the stored cursor and loads the first page, while a follow-up load
        // appends the cursor after the access token parameter.
        val cursorParam = if (!refresh && cursor != null) "&cursor=$cursor" else ""
        val url = if (searchQuery.isNotEmpty())
            "me/search/boards/${getAccessTokenQuery()}$cursorParam&query=${URLEncoder.encode(searchQuery, "UTF-8")}"
        else
            "me/boards/${getAccessTokenQuery()}$cursorParam"

        FirestarterK<JSONObject>(lifecycleActivity, url, null, "https://api.pinterest.com/v1/", true) {
            val result = it.result?.has("data")

            if (result == true) {
                val data = it.result!!.getJSONArray("data")
                val boards = ArrayList<Design.DesignItem>()

                data.mapJsonObjectsTo(boards) { joBoard ->
                    Design.DesignItem(
                            joBoard.getString("id"),
                            joBoard.getString("name"),
                            target.id
                    )
                }

                // More pages are expected only while the reply carries page.cursor, so a reply
                // without one ends the pagination.
                paginationData.cursor = it.result!!.optJSONObject("page")?.optStringNullWithDefaults("cursor")
                paginationData.hasMore = paginationData.cursor != null

                // A refresh replaces the cached list, and a follow-up page appends to it. If no
                // list exists for the key, the page is reported as broken pagination rather than
                // cached.
                if (refresh) {
                    setHasMore(dataKey)

                    Cache.variantsByKey[dataKey] = boards

                    if (dataKey == getCacheKey())
                        setItems(boards)
                } else {
                    Cache.variantsByKey[dataKey]?.addAll(boards)
                            ?: Logger2.report(Exception("Broken pagination for key $dataKey, now is ${getCacheKey()}"))

                    if (dataKey == getCacheKey())
                        addItems(boards)
                }
            } else {
                // 401 triggers a new sign-in, 429 (too many requests) shows a try-again-soon
                // toast, and any other failure shows the connection or error toast. Each happens
                // only for a reply that still matches the current key.
                if (it.status == 401) {
                    if (dataKey == getCacheKey())
                        selectBoard()
                } else if (it.status == 429) {
                    if (dataKey == getCacheKey())
                        showFragmentToast("${resourceString(R.string.terrible_failure)}\n${resourceString(R.string.please_try_again_soon)}")
                } else {
                    if (dataKey == getCacheKey())
                        toastCheckConnectionOrErrorDefault()
                }
            }

            // Runs for every reply, including stale ones and failures.
            hideProgress()
        }
    }

    override val layoutResource get() = R.layout.dialog_board_picker

    override fun isFullHeight() = true

    /**
     * Written only by the debounced search listener, and changing it switches getCacheKey to
     * another cached list.
     */
    var searchQuery = ""

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        boardPicker.boardList.set(recyclerView)
        boardPicker.textField.search.set(view?.findViewById<TextInputEditText>(R.id.etSearch))
        boardPicker.textField.createNewBoard.set(view?.findViewById<TextInputEditText>(R.id.etName))
        boardPicker.button.confirm.set(view?.findViewById<ImageView>(R.id.bCreateBoard))

        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        view!!.findViewById<TextInputEditText>(R.id.etSearch).addTextChangeListener { text, _, _, _ ->
            val s = text.toString()

            // Debounce: after 500 ms the query is applied only if the field still holds the same
            // text. Example: typing "a" then "ab" quickly makes the "a" callback see "ab" and
            // skip, so only "ab" refreshes.
            runDelayed(500L) {
                if (view!!.findViewById<TextInputEditText>(R.id.etSearch).textString == s) {
                    searchQuery = s
                    refresh()
                }
            }
        }

        view!!.findViewById<TextInputEditText>(R.id.etSearch).clearFocusOnImeAction()

        // The keyboard action on the name field runs the same handler as the create button.
        view!!.findViewById<TextInputEditText>(R.id.etName).onImeAction {
            view?.findViewById<View>(R.id.bCreateBoard)?.callOnClick()
        }

        view!!.findViewById<ImageView>(R.id.bCreateBoard).setOnClickListener {
            val name = view?.findViewById<TextInputEditText>(R.id.etName)?.textString

            // The name is null once the view is gone.
            if (name == null)
                return@setOnClickListener

            if (name.isEmpty()) {
                view?.findViewById<TextInputEditText>(R.id.etName)?.showViewToastRes(R.string.must_not_be_empty)
                return@setOnClickListener
            }

            if (!canRequest())
                return@setOnClickListener

            showProgress()

            val formBody = FormBody.Builder()
                    .add("name", name)
                    .build()

            // The new name goes as a form body to boards/, authenticated by the same access token
            // query.
            FirestarterK<JSONObject>(lifecycleActivity, "boards/${getAccessTokenQuery()}", formBody, "https://api.pinterest.com/v1/", true) {
                val result = it.result?.has("data")

                if (result == true) {
                    val boardObject = it.result!!.getJSONObject("data")
                    view?.findViewById<EditText>(R.id.etName)?.setText(null)

                    val board = Design.DesignItem(
                            boardObject.getString("id"),
                            boardObject.getString("name"),
                            target.id
                    )

                    // Puts the new board first in every cached list of this target whose query matches
                    // its name, and in its unfiltered list. Only the list on screen updates its adapter.
                    for ((key, currentBoards) in Cache.variantsByKey) {
                        // keys are "<title>_<target id>" with an optional "_<search query>"
                        if (key != dataKey && !key.startsWith("${dataKey}_"))
                            continue
                        // Example: key "Board Picker_42_art" gives "art", and key "Board
                        // Picker_42" gives null, which matches any name. Here dataKey is the
                        // property, not a captured key.
                        val keyQuery = if (key == dataKey) null else key.substring(dataKey.length + 1)

                        if (keyQuery == null || SearchMatcher.matches(board.name, keyQuery, false)) {
                            currentBoards.add(0, board)
                            if (key == getCacheKey())
                                addItem(0, board)
                        }
                    }
                } else {
                    // Unlike fetchItems, there is no key check, because creating a board does not
                    // depend on the search query.
                    if (it.status == 401)
                        selectBoard()
                    else if (it.status == 429)
                        showFragmentToast("${resourceString(R.string.terrible_failure)}\n${resourceString(R.string.please_try_again_soon)}")
                    else
                        toastCheckConnectionOrErrorDefault()
                }

                hideProgress()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // BoardTypeToken gives Gson the type to read. Without an "item" argument, a placeholder
        // target with an empty id and token is used.
        target = arguments?.getDeserialized("item", BoardTypeToken())
                ?: SocialTarget(App.THIS, "", "", null, "")
    }

    /**
     * It starts with "?", so every other parameter in the URLs follows with "&".
     */
    private fun getAccessTokenQuery() = "?access_token=${target.accessToken}"

    /**
     * Does nothing, and leaves the picker open, unless the activity implements Authenticator.
     */
    private fun selectBoard() {
        (lifecycleActivity as? Authenticator)?.run {
            showSignIn(target.app, false)
            dismiss()
        }
    }

    /**
     * Inner, so it can reach the outer class's ViewHolder base.
     */
    private inner class BoardViewHolder(v: View) : ViewHolder(v) {
        private val nameView: TextView = itemView.findViewById(R.id.tvName)

        override fun bind(position: Int, item: Design.DesignItem) {
            nameView.text = item.name
        }
    }
}
