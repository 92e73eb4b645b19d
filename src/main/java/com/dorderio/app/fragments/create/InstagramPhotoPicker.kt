/*
 * Loads the signed-in Instagram user's recent photos page by page into the media picker list, and
 * shows a sign-in button when no usable token is stored. fetchItems reads the stored user from
 * preferences and requests either a first page of 30 or the saved next-page URL. It converts each
 * returned item into a Media with a JSON map of sizes, drops items already selected, and saves the
 * next URL in the shared pagination object for the following call. Signing in leads to
 * onAccountsLoaded, which hides the button and runs a refreshing fetch.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.model.paginationData as pagination
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.Authenticator
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.mapJsonObjectsTo
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toastRequestProcessingError as showRequestProcessingError
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.app.utilities.test.imagePicker
import com.dorderio.core.util.deserialize as deserializeWithDefaults
import com.dorderio.core.util.optStringNull as optStringNullWithDefaults
import com.dorderio.core.util.iToast as showContextToastRes
import com.dorderio.core.view.Button
import com.dorderio.flyers.R
import resources.getString as formatString
import common.getBoolean
import common.defaultPrefs as sharedPreferences
import com.dorderio.app.model.SocialTarget
import logging.d
import logging.logError
import logging.i
import logging.logException
import org.json.JSONObject
import com.dorderio.app.model.InstagramUser
import com.dorderio.app.model.InstagramUserTypeToken
import extensions.isAlive as isActive
import extensions.lifecycleActivity

class InstagramPhotoPicker : MediaPickerFragment(), Authenticator {

    override val screen = Screen.INSTAGRAM_PHOTO_PICKER

    override val layoutId: Int
        get() = R.layout.fragment_instagram_photo_picker

    /**
     * With refresh true it starts from the first page and replaces the list; with false it
     * continues from pagination.nextUrl and appends. Past the isActive check, both the response
     * callback and the no-token branch call fetchComplete.
     */
    override fun fetchItems(refresh: Boolean) {
        if (!isActive)
            return

        val preferences = prefs

        // Any failure reading or parsing the stored user is logged and treated as no user, which
        // leads to the sign-in branch below.
        val user: InstagramUser? = try {
            val json = preferences.getString("prefsKeyInstagramUser", null)

            // "{}" is stored when there is no signed in user
            if (json != null && json != "{}")
                json.deserializeWithDefaults(InstagramUserTypeToken())
            else
                null
        } catch (e: Throwable) {
            logException(6, e)
            null
        }

        // A refresh ignores any saved next URL, so it always requests the first page, even in the
        // middle of paging.
        val nextUrl = if (refresh) null else pagination.nextUrl

        // A missing user or a null token skips the request and goes to the run block at the end.
        user?.accessToken?.let { accessToken ->
            FirestarterK(
                lifecycleActivity,
                // The next page URL is absolute, so it goes without a prefix
                urlConfig = (if (nextUrl == null) "users/self/media/recent/?count=30&access_token=$accessToken" else nextUrl),
                urlPrefix = if (nextUrl == null) "https://api.instagram.com/v1/" else "",
                external = true,
                silent = true
            ) {
                val data = it.body?.optJSONArray("data")

                // If the fragment is no longer active when the response arrives, the list and
                // pagination stay as they are, but fetchComplete still runs.
                if (isActive) {
                    val error = it.body?.optJSONObject("meta")?.optString("error_type")

                    // The expired-token check runs before the status check, so that case clears
                    // the list and shows sign-in without the processing-error toast.
                    if (error == "OAuthAccessTokenException") {
                        logError("Instagram token expired: ${it.body}")
                        setItems(emptyList())
                        view?.findViewById<Button>(R.id.bLogin)?.visibility = View.VISIBLE
                    } else if (it.code >= 300) {
                        i("Instagram photos error: ${it.body}")
                        setItems(emptyList())
                        view?.findViewById<Button>(R.id.bLogin)?.visibility = View.VISIBLE
                        lifecycleActivity.showRequestProcessingError()
                    } else if (data == null) {
                        toastCheckConnectionOrErrorDefault()
                    } else if (data.length() > 0) {
                        val media = ArrayList<Media>()
                        data.mapJsonObjectsTo(media) { json ->
                            Media(Media.typeInstagram).apply {
                                // Get the thumbnail from json
                                val thumbnail = json.getJSONObject("images").getJSONObject("thumbnail")
                                // Get the standard_resolution from json
                                val standardResolution = json.getJSONObject("images").getJSONObject("standard_resolution")

                                url = standardResolution.getString("url")
                                thumbUrl = thumbnail.getString("url")
                                mediaId = json.getString("id")
                                size = Size(standardResolution.getInt("width"), standardResolution.getInt("height"))
                                d("Media url: $url")
                                d("Media thumbUrl: $thumbUrl")

                                // The small entry comes from the thumbnail. Mobile, tab, web and
                                // big each get their own copy of the standard-resolution object,
                                // parsed from the same string.
                                platformPhotoSizes = JSONObject().apply {
                                    put("small", JSONObject().apply {
                                        put("url", thumbnail.getString("url"))
                                        put("width", thumbnail.getInt("width"))
                                        put("height", thumbnail.getInt("height"))
                                    })

                                    JSONObject().apply {
                                        put("url", standardResolution.getString("url"))
                                        put("width", standardResolution.getInt("width"))
                                        put("height", standardResolution.getInt("height"))
                                    }.let { standard ->
                                        put("mobile", JSONObject(standard.toString()))
                                        put("tab", JSONObject(standard.toString()))
                                        put("web", JSONObject(standard.toString()))
                                        put("big", JSONObject(standard.toString()))
                                    }
                                }.toString()

                                // optLong gives 0 when created_time is missing.
                                epochDate = json.optLong("created_time")
                                progress = 1f
                            }
                        }

                        // Drops fetched items that are equal to ones already selected, so a
                        // selected photo is not listed twice.
                        media.removeAll { it in selectedMedia }

                        if (refresh)
                            setItems(media)
                        else
                            addItems(media)

                        // hasMore follows from the next URL. For example, a response with no
                        // next_url gives null, so hasMore is false and paging stops.
                        pagination.nextUrl = it.body?.optJSONObject("pagination")?.optStringNullWithDefaults("next_url")
                        pagination.hasMore = pagination.nextUrl != null
                    } else {
                        pagination.nextUrl = null
                        pagination.hasMore = false
                    }
                }

                fetchComplete()
            }
        } ?: run {
            // With no token the fetch ends at once and the login button is shown.
            fetchComplete()
            view?.findViewById<Button>(R.id.bLogin)?.visibility = View.VISIBLE
        }
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        imagePicker.imageList.instagram.set(fab)
        imagePicker.button.signInToInstagram.set(view?.findViewById<Button>(R.id.bLogin))

        view!!.findViewById<Button>(R.id.bLogin).setOnClickListener {
            // Passes the stored signed-in flag to the Instagram sign-in.
            App.INSTAGRAM.signIn(sharedPreferences().getBoolean("prefsKeyInstagramSignedIn"))
        }
    }

    override fun setLoadingState(visibility: Int) {
        listVisibility = visibility
    }

    /**
     * Returns 0 while the login button is visible. When the button is hidden or the view is
     * missing, the null result falls through to the parent's offset.
     */
    override fun getTopOffset() = view?.findViewById<View>(R.id.bLogin)?.let { b -> if (b.visibility == View.VISIBLE) 0 else null } ?: super.getTopOffset()

    /**
     * Does not read the accounts list. It hides the login button and the list, then fetches the
     * first page again.
     */
    override fun onAccountsLoaded(accounts: List<SocialTarget>) {
        view?.findViewById<View>(R.id.bLogin)?.visibility = View.GONE
        listVisibility = View.GONE
        startRefreshing()
        fetchItems(true)
    }

    override fun App.startAuth(retry: Boolean, verifier: Boolean) {
        // Acts only when checkOnline returns false. Instagram, Pinterest and LinkedIn then get
        // showSignIn, and any other app gets an unsupported-operation toast.
        if (!checkOnline(authActivity)) {
            when (this) {
                App.INSTAGRAM, App.PINTEREST, App.LINKEDIN -> showSignIn(this, retry)
                else -> authActivity?.showContextToastRes(R.string.unsupported_operation)
            }
        }
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        // Runs after the parent's event handling so that OAuth results are also passed to
        // handleOAuthAuthorized.
        handleOAuthAuthorized(event)
    }

    /**
     * Gives a message only while the login button is visible, and an empty string otherwise.
     */
    override fun getSignInMessage(): String =
            if (view?.findViewById<View>(R.id.bLogin)?.visibility == View.VISIBLE)
                formatString(R.string.sign_in_to_s_to_use_your_photos, App.INSTAGRAM.title())
            else
                ""

    /**
     * A single added account takes the same path as a loaded account list.
     */
    override fun addAccount(account: SocialTarget) {
        onAccountsLoaded(listOf(account))
    }
}
