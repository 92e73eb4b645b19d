/*
 * Shows the user's Facebook albums in a searchable list. refreshFromNetwork queries the Graph path
 * me/albums and rebuilds albums, which serves as initialItems. It may add a "tagged in" entry,
 * maps each album through FacebookAlbumPickerLoader, then refreshes the adapter. setItems filters
 * whatever the base class passes in by the search text before showing it. A click on an album, or
 * a result holding exactly one entry, posts cmdLoadFacebookAlbum with that album. A
 * cmdLoadFacebookAlbums event starts a new refresh.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.currentToken
import com.dorderio.app.utilities.handleGraphError
import com.dorderio.app.utilities.mapResponseData
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.fragment.RecyclerFragment
import com.dorderio.core.fragment.RecyclerFragment.ItemViewHolder as ItemHolder
import com.dorderio.core.util.addTextChangeListener as onTextChange
import com.dorderio.core.util.setUpTextField
import com.dorderio.core.util.textString as textValue
import com.dorderio.flyers.R
import com.facebook.GraphRequest
import decoration.ListDividerDecoration as DividerDecoration
import com.dorderio.app.model.AlbumItem
import kotlinx.android.synthetic.main.fragment_facebook_album_picker.*
import search.TextMatcher
import resources.dp
import resources.getString as resourceString
import extensions.lifecycleActivity

class FacebookAlbumPicker : RecyclerFragment<AlbumItem>() {
    override val screen = Screen.FACEBOOK_ALBUM_PICKER
    override val isLoadMoreEnabled: Boolean get() = false
    override val layoutId: Int get() = R.layout.fragment_facebook_album_picker

    /**
     * The backing list is filled only by refreshFromNetwork and is cleared on every successful
     * reply before it is refilled.
     */
    var albums: MutableList<AlbumItem> = mutableListOf()

    override fun setItems(collection: Collection<AlbumItem>?) {
        // Counts the unfiltered collection: the search field is hidden for 0 or 1 albums and shown
        // for 2 or more.
        etSearch?.visibility = (collection?.size ?: 0).let { if (it > 1) View.VISIBLE else View.GONE }

        var items = collection
        val searchText = etSearch?.let { textValue(it) }

        // Only a non-empty search filters; a null collection is passed on as null.
        if (!searchText.isNullOrEmpty() && items != null)
            items = items.filter { TextMatcher.matches(it.title, searchText, false) }

        showItems(items)
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        setUpRecycler(savedInstanceState)

        if (shouldPopulate)
            populate()

        imagePicker.facebookSourceList.set(recyclerView)
        imagePicker.textField.searchFacebook.set(etSearch)
        recyclerView.addItemDecoration(DividerDecoration(this, thickness = dp(1)))

        setUpTextField(etSearch)
        onTextChange(etSearch) { _, _, _, _ -> refreshAdapter() }
    }

    override val initialItems get() = albums
    override fun createViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun onItemClick(v: View, i: Int) {
        // The clicked album itself is the event payload.
        Event("cmdLoadFacebookAlbum", items[i]).send(0L)
    }

    override fun refreshFromNetwork() {
        GraphRequest.newGraphPathRequest(currentToken(), "me/albums") { response ->
            if (!response.handleGraphError(lifecycleActivity)) {
                albums.clear()

                val permissions = arrayOf("user_photos")
                val token = currentToken()

                // The filter drops public_profile, which is not in the array, so the check reduces
                // to whether the token grants user_photos.
                if (token != null && permissions.filter { it != "public_profile" }.all { token.permissions.contains(it) }) {
                    // Add 'Photos you're tagged in' option
                    albums.add(AlbumItem("me", resourceString(R.string.drawer_tagged_in), R.drawable.ic_person_gray_24dp.toString()))
                }

                // FacebookAlbumPickerLoader yields null for albums without cover_photo.
                response.mapResponseData(albums, FacebookAlbumPickerLoader)

                // Example: if only the tagged entry is present, or a single album without it, that
                // entry opens at once.
                if (albums.size == 1)
                    Event("cmdLoadFacebookAlbum", albums.first()).send(0L)
            } else if (response.error?.errorRecoveryMessage != null) {
                // Need re-auth
                Event("cmdShowFacebookSignIn").send(0L)
            }

            // Runs after success and after errors alike, so the refresh state always ends.
            refreshAdapter()
            finishRefresh()
        }.apply {
            parameters = Bundle().apply {
                // One request asks for up to 5000 albums, because isLoadMoreEnabled is false and
                // no further pages are loaded.
                putInt("limit", 5000)
            }
            // The requested fields supply the name and cover_photo.picture keys that
            // FacebookAlbumPickerLoader reads; the Graph API returns id by default.
            parameters.putString("fields", "name,cover_photo{picture}")
            executeAsync()
        }
    }

    /**
     * Follows greenrobot EventBus naming, so it runs on the main thread for events delivered to
     * this subscriber.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdLoadFacebookAlbums" -> refresh()
        }
    }

    /**
     * Returns true only when a token exists and the list is empty.
     */
    override fun needsFacebookSignIn() = currentToken() != null && isEmpty()

    override fun isSearchable() = true

    // BOILERPLATE -----------------------------------------------------------------------------------------------------------------------

    override fun getItemLayoutId(viewType: Int) = R.layout.item_facebook_album

    inner class ViewHolder(view: View) : ItemHolder(view, true) {
        val image: ImageView = view.findViewById(R.id.ivImage)
        val title: TextView = view.findViewById(R.id.tvTitle)

        override fun bind(i: Int, item: AlbumItem) {
            title.text = item.title

            // The id "me" marks the "tagged in" entry, whose image field holds a drawable id and
            // not a URL.
            if (item.id == "me")
                imagePicker.button.facebookTagged.set(itemView)
            else
                imagePicker.button.facebookAlbum.set(itemView, item.title)

            if (item.id == "me") {
                // No URL is loaded for that entry; FacebookAlbumPickerBind supplies the person
                // placeholder instead.
                loadImage(null, image, load = FacebookAlbumPickerBind)
            } else {
                recycler?.loadImageInto(item.image, image, null, null, this, null, null)
            }
        }
    }
}
