/*
 * Lets the user pick photos from one of their Facebook albums. It asks for photo read permission,
 * shows a child album picker until an album is chosen, then loads that album's photos page by page
 * with Graph requests and turns each photo into a Media holding several named sizes. The album
 * field is the shared state: whether it is null decides if the login button, the album picker or
 * the photo list is shown, and it is kept across recreation under the key "item". The
 * callbackManager must receive activity results, either directly or through the
 * "cmdPickerOnActivityResult" event, for a login to finish, and it is unregistered in onDestroy.
 */
package com.dorderio.app.fragments.create

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentContainerView
import common.ScreenId
import resources.getString as formatString
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.paginationData
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.currentToken
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.handleGraphError
import com.dorderio.app.utilities.hasPermissions
import com.dorderio.app.utilities.mapResponseData
import com.dorderio.app.utilities.performWithFbReadPermissions
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.getSerialized as getDeserialized
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.core.util.serialized as toJsonString
import com.dorderio.core.view.Button
import com.dorderio.flyers.R
import com.facebook.CallbackManager
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.reflect.TypeToken
import extensions.isAlive as isActive
import logging.Logger2
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import com.dorderio.app.model.AlbumItem
import extensions.lifecycleActivity

class FacebookPhotoPicker : MediaPickerFragment() {

    /**
     * Concrete token type, so the saved JSON can be read back as an AlbumItem in onViewCreated.
     */
    class FacebookAlbumToken : TypeToken<AlbumItem>()

    /**
     * The chosen album, or null while none is chosen; fetchItems loads nothing while it is null.
     */
    var album: AlbumItem? = null
    /**
     * Created once per fragment instance and handed to every login request, so results forwarded
     * in onActivityResult reach the pending callback.
     */
    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override val layoutResId: Int
        get() = R.layout.fragment_facebook_photo_picker

    /**
     * The sign-in prompt is the empty message only while the login button is visible; otherwise
     * the message is an empty string.
     */
    override val emptyMessage: String
        get() = if (view?.findViewById<Button>(R.id.bLogin)?.isVisible == true) formatString(R.string.sign_in_to_s_to_use_your_photos, App.FACEBOOK.title) else ""

    /**
     * An empty list counts as an empty state only after an album is chosen, not while the user is
     * still signing in or picking an album.
     */
    override val isEmptyStateVisible: Boolean
        get() = album != null && isEmpty

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        imagePicker.imageList.facebook.set(recyclerView)

        imagePicker.button.signInToFacebook.set(view?.findViewById<Button>(R.id.bLogin))

        // After recreation, the saved album is restored and the picker stays hidden if there was
        // one; the album picker child is added only when there is no saved state.
        if (savedInstanceState != null) {
            album = savedInstanceState.getDeserialized("item", FacebookAlbumToken())

            if (album != null)
                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.GONE
        } else addChildFragment(Screen.FACEBOOK_ALBUM_PICKER.create(), R.id.albumPickerContainer, null, false, true)

        // A tap passes false, so a refused permission also shows a toast.
        view?.findViewById<Button>(R.id.bLogin)!!.setOnClickListener {
            loginToFacebook(false)
        }

        // On first creation, an existing token triggers a silent permission check; without one,
        // only the login button is shown.
        if (savedInstanceState == null) {
            if (currentToken != null)
                loginToFacebook(true)
            else
                showLoginButton()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        callbackManager.handleActivityResult(requestCode, resultCode, data)
    }

    /**
     * When both permissions are granted, photos reload if an album is already chosen, and
     * otherwise the album picker is shown and told to load albums. When they are refused, the
     * login button comes back, with a toast unless the call came from view creation.
     */
    fun loginToFacebook(fromOnCreate: Boolean) {
        val fbPermissions = setOf("public_profile", "user_photos")

        performWithFbReadPermissions(callbackManager, fbPermissions) {
            if (fbPermissions.hasPermissions(it)) {
                view?.findViewById<Button>(R.id.bLogin)?.visibility = View.GONE
                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility =
                    if (album == null) View.VISIBLE else View.GONE

                if (album != null) {
                    refreshFromNetwork()
                } else {
                    Event("cmdLoadFacebookAlbums").post(0L)
                }
            } else {
                showLoginButton()

                if (!fromOnCreate)
                    showFragmentToastRes(R.string.please_accept_all_the_requested_permissions_to_continue)
            }
        }
    }

    /**
     * Clears the album and rebuilds the list, so photos from the earlier album don't stay on
     * screen behind the login button.
     */
    fun showLoginButton() {
        album = null

        view?.findViewById<Button>(R.id.bLogin)?.visibility = View.VISIBLE
        view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.GONE

        recreateList()
    }

    override val screen: ScreenId = Screen.FACEBOOK_PHOTO_PICKER

    /**
     * With replace true, loading starts from the first page; with false, it continues from the
     * stored next-page request and falls back to a first-page request when none is stored. With no
     * album or an inactive fragment, refreshFinished is still called, so the loading state ends.
     */
    override fun fetchItems(replace: Boolean) {
        val albumId = album?.id

        if (albumId == null || !isActive) {
            refreshFinished()

            return
        }

        val r = (if (replace) null else paginationData.nextPageRequest as? GraphRequest)
            ?: GraphRequest.newGraphPathRequest(
                currentToken,
                "$albumId/photos",
                null
            )

        r.callback = object : GraphRequest.Callback {
            override fun onCompleted(response: GraphResponse) {
                val hasError = response.handleGraphError(lifecycleActivity)

                if (!hasError) {
                    val list = ArrayList<Media>()

                    // For each photo, sizes are taken from its "images" array by position: entry 0
                    // is "big", the last entry is "small", entry 2, else 1, else 0 is "tab", and
                    // entry 3, when present, is "mobile".
                    mapResponseData(response, list) {
                        val images = it.getJSONArray("images")

                        val bigJson = JSONObject()
                        val tabJson = JSONObject()
                        val webJson = JSONObject()
                        val smallJson = JSONObject()
                        var mobileJson: JSONObject? = null

                        var json: JSONObject = images.getJSONObject(0)

                        bigJson.put("url", json.getString("source"))
                        bigJson.put("width", json.getString("width"))
                        bigJson.put("height", json.getString("height"))

                        // With a two-entry array, "tab" takes entry 1; with a single entry, it
                        // stays at entry 0.
                        if (images.optJSONObject(2) != null)
                            json = images.optJSONObject(2)
                        else if (images.optJSONObject(1) != null)
                            json = images.optJSONObject(1)

                        tabJson.put("url", json.getString("source"))
                        tabJson.put("width", json.getString("width"))
                        tabJson.put("height", json.getString("height"))

                        // "web" is entry 0 unless it exceeds 1250 in either dimension, in which
                        // case entry 1 is used when present. For example, a 2048x1536 first entry
                        // makes "web" take entry 1.
                        if (bigJson.optInt("width") <= 1250 && bigJson.optInt("height") <= 1250)
                            json = images.getJSONObject(0)
                        else
                            json = images.optJSONObject(1) ?: images.getJSONObject(0)

                        webJson.put("url", json.getString("source"))
                        webJson.put("width", json.getString("width"))
                        webJson.put("height", json.getString("height"))

                        // A too small tab image is replaced by the web one
                        if (tabJson.optInt("width") < 400 && tabJson.optInt("height") < 400) {
                            tabJson.put("url", webJson.getString("url"))
                            tabJson.put("width", webJson.getString("width"))
                            tabJson.put("height", webJson.getString("height"))
                        }

                        // "mobile" exists only when the array has at least four entries, so the
                        // sizes object may lack that key.
                        if (images.optJSONObject(3) != null) {
                            json = images.optJSONObject(3)

                            mobileJson = JSONObject()
                            mobileJson.put("url", json.getString("source"))
                            mobileJson.put("width", json.getString("width"))
                            mobileJson.put("height", json.getString("height"))
                        }

                        // With a single entry, big, tab, web and small all point at the same
                        // image.
                        json = images.getJSONObject(images.length() - 1)

                        smallJson.put("url", json.getString("source"))
                        smallJson.put("width", json.getString("width"))
                        smallJson.put("height", json.getString("height"))

                        val sizesJson = JSONObject()
                        sizesJson.put("big", bigJson)
                        sizesJson.put("tab", tabJson)
                        sizesJson.put("web", webJson)
                        if (mobileJson != null)
                            sizesJson.put("mobile", mobileJson)
                        sizesJson.put("small", smallJson)

                        // The time must match the pattern, for example "2020-01-01T10:00:00+0000".
                        // If parsing fails, the current time is kept and the exception is logged.
                        var date = it.getString("created_time")
                        var epochDate = System.currentTimeMillis()

                        try {
                            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)

                            date = formatter.parse(date)!!.time.toString()

                            epochDate = date.toLong()
                        } catch (e: ParseException) {
                            Logger2.logException(e)
                        }

                        // The shown url is the tab size, the thumbnail is the small size, and the
                        // reported size is the big image's dimensions. All chosen sizes are kept
                        // as JSON text in platformPhotoSizes.
                        Media(Media.typeFacebook).apply {
                            thumbUrl = smallJson.getString("url")
                            url = tabJson.getString("url")
                            size = Size(bigJson.getInt("width"), bigJson.getInt("height"))
                            this.mediaId = it.getString("id")
                            description = if (it.has("name")) it.getString("name") else null
                            this.epochDate = epochDate
                            platformPhotoSizes = sizesJson.toString()
                            progress = 1f
                        }
                    }

                    // Photos already in the list are dropped, so overlapping pages add no
                    // duplicates.
                    list.removeAll { it in mediaItems }

                    // The next-page request is stored for the next non-replacing fetch; hasMore
                    // turns false once the Graph response gives none.
                    paginationData.apply {
                        nextPageRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT)

                        hasMore = nextPageRequest != null
                    }

                    if (replace)
                        setItems(list)
                    else
                        addItems(list)

                    refreshFinished()

                    checkForNewPage()
                } else {
                    refreshFinished()

                    // Only errors that carry a recovery message send the user back to the login
                    // button; other errors just end the refresh.
                    if (response.error?.errorRecoveryMessage != null)
                        showLoginButton()
                }
            }
        }

        // Requests only the fields read above; "name" may still be missing and is then a null
        // description.
        r.parameters.putString("fields", "images,created_time,name")
        r.executeAsync()

    }

    /**
     * While photos are shown (neither the login button nor the picker is visible), back returns to
     * the album picker and clears the album instead of leaving the screen.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed())
            return true

        return when {
            !isActive || view?.findViewById<Button>(R.id.bLogin)?.isVisible == true || view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.isVisible == true ->
                false
            else -> {
                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.VISIBLE

                album = null

                recreateList()

                true
            }
        }
    }

    override fun onDestroy() {
        // The Facebook callback is unregistered before the fragment is torn down.
        callbackManager.unregisterFbCallback()
        super.onDestroy()
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdShowFacebookSignIn" -> showLoginButton()
            "cmdPickerOnActivityResult" -> onActivityResult(event.number, event.data as Int, event.extra as? Intent)
            "cmdLoadFacebookAlbum" -> {
                // An album chosen in the child picker hides the picker and starts a fresh load of
                // its photos.
                album = event.data as AlbumItem

                view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.visibility = View.GONE

                refreshFromNetwork()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Nothing is saved when no album is chosen, so restoring yields null and the picker is not
        // hidden.
        album?.let { outState.putString("item", it.toJsonString()) }
    }

    override val headerHeight: Int
        get() {
            // The header takes no space while the login button is visible.
            val adjustForSearch = view?.findViewById<Button>(R.id.bLogin)?.isVisible != true

            return if (adjustForSearch)
                super.headerHeight
            else
                0
        }

    /**
     * No empty state is shown while the album picker covers the list.
     */
    override fun canShowEmptyState(): Boolean = isIdle() && view?.findViewById<FragmentContainerView>(R.id.albumPickerContainer)?.isVisible != true

    /**
     * Appends the album id to the base title, or nothing when no album is chosen.
     */
    override val screenTitle: String
        get() = "${super.screenTitle}${album?.id.orEmpty()}"
}
