/*
 * Shows another user's profile header above the inherited project list and drives a follow button
 * whose label and click action depend on followStatus. The user id comes from a fragment string
 * argument, and the starting status comes from an int argument. Profile JSON, taken from
 * Cache.jsonByKey on resume or from the follow endpoints, goes through updateProfile, which stores
 * profileDetails, redraws the header and rederives followStatus before relabelling the button.
 * Clicks post to friends/add or friends/remove/, and each reply goes back through
 * updateFollowingStatus into updateProfile. Dorderio.externalUserId holds this user's id from
 * onCreateView until onStop.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.Dorderio
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.updateFollowingStatus
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.checkOnline
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchUserDetails
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.isDorderioApp
import com.dorderio.app.utilities.toastCheckConnectionOrError as toastCheckConnectionOrErrorDefault
import com.dorderio.core.util.alert as createAlertBuilderWithTitleForFragment
import com.dorderio.core.util.intoSelfWithCallback
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.loadUrl
import com.dorderio.core.util.showWithContentDescriptions as showDialogWithContentDescriptionsDefaults
import com.dorderio.core.util.iToast as showFragmentToast
import com.dorderio.core.util.iToast as showFragmentToastRes
import com.dorderio.flyers.R
import f0.FragmentUtils
import f0.intArgument
import f0.stringArgument
import graphics.KeyedTransformation
import logging.Logger2
import okhttp3.FormBody
import org.json.JSONObject
import profile.UserProfile as SetupWelcome
import extensions.lifecycleActivity

class FriendProjects : UserProjects(), SetupWelcome {

    override val screen = Screen.FRIEND_PROJECTS

    var profileDetails: JSONObject? = null

    // 1: not following, 2: follow requested, 3: following
    var followStatus = -1

    /**
     * Backing cache for companyId; it stays empty until the first read of companyId copies the
     * string argument into it.
     */
    var userId = ""

    /**
     * Throws if the fragment was created without the string argument, because the fallback read is
     * forced non-null.
     */
    override val companyId: String
        get() = userId.ifEmpty { FragmentUtils.stringArgument(this)!!.also { userId = it } }

    override fun getProfileCountry(): TextView? = view?.findViewById(R.id.tvProfileCountry)

    override fun getProfilePicture(): ImageView? = view?.findViewById(R.id.ivProfilePicture)

    override fun getProfileDescription(): TextView? = view?.findViewById(R.id.tvProfileDescription)

    override fun getProfileName(): TextView? = view?.findViewById(R.id.tvProfileName)

    override val layoutId: Int get() = R.layout.fragment_list_and_profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Overwrites the -1 default with the caller's status before any view is built.
        followStatus = FragmentUtils.intArgument(this)
    }

    override fun onPageLoadStarted(isRefresh: Boolean) {
        // Ends the page load at once without any request, so this screen itself fetches no list
        // pages.
        onPageLoadFinished()
    }

    override fun getScreenFragment() = this
    override fun getScreenRef() = screen

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        setupProfileAction()

        Dorderio.externalUserId = companyId
        Logger2.log("setting main activity profile user id: $companyId")
    }

    override fun onEventMainThread(event: Event) {
        super.onEventMainThread(event)
        when (event.command) {
            "cmdNotifyProfileChanged" -> {
                // Refreshes only when the shown id equals getUserId() and the fragment is not
                // destroyed.
                if (!destroyed && companyId == getUserId())
                    populateProfileInfo()
            }
        }
    }

    override fun onResume() {
        // Cached JSON for this id redraws the whole header and the button; without it, only the
        // button is labelled, from the current followStatus.
        Cache.jsonByKey[companyId]?.let { updateProfile(it) } ?: updateActionButton()
        super<UserProjects>.onResume()

        if (!destroyed && companyId == getUserId())
            populateProfileInfo()
    }

    override fun onStop() {
        super.onStop()

        Logger2.log("stopping - erasing profile info")
        Dorderio.externalUserId = ""
    }

    override fun populateProfileInfo() {
        // Does nothing until updateProfile has stored a profile; missing keys read as empty
        // strings through optString.
        if (profileDetails != null) {
            val username = profileDetails!!.optString("username")
            val description = profileDetails!!.optString("about")
            val countryCode = profileDetails!!.optString("country_id")
            val avatar = profileDetails!!.optString("profile_picture")

            getProfileName()?.text = username
            getProfileDescription()?.text = description

            if (!isDorderioApp()) {
                // The raw country code is shown first and is replaced when fetchCountry calls back
                // with the country name.
                getProfileCountry()?.text = countryCode

                lifecycleActivity?.let { activity ->
                    fetchCountry(activity, countryCode) { countryName -> getProfileCountry()?.text = countryName }
                }

                // For the user's own id with no cached details, fetches them and reruns this
                // method; the null check in the callback stops a repeat loop when the fetch leaves
                // the cache empty.
                if (Cache.userDetails == null && companyId == getUserId())
                    lifecycleActivity?.fetchUserDetails { if (Cache.userDetails != null) populateProfileInfo() }
            }

            // A blank or whitespace-only URL falls back to the bundled profile drawable; the
            // transformation is keyed by companyId.
            val request = (if (avatar.trim().isNotEmpty()) loadUrl(avatar) else loadResource(R.drawable.profile_bike))
                .placeholder(R.drawable.profile_bike_circle)
                .transform(KeyedTransformation(companyId))

            getProfilePicture()?.let { intoSelfWithCallback(request, it) {} }
        }
    }

    fun setupProfileAction() {
        view?.findViewById<Button>(R.id.bProfileAction)?.setOnClickListener {
            // The click is ignored when canGoBack() is false or checkOnline returns true.
            if (!canGoBack() || checkOnline(lifecycleActivity))
                return@setOnClickListener

            // A status of -1 or any value outside 1 to 3 matches no branch, so the click does
            // nothing.
            when (followStatus) {
                // A pending request (2) asks for confirmation before it is revoked, whereas a
                // confirmed follow (3) is removed at once.
                2 ->
                    createAlertBuilderWithTitleForFragment(this@FriendProjects, R.string.you_have_requested_to_follow_this_user_revoke_request_q, R.string.revoke_follow_request_q) {
                        positiveButton(R.string.yes) {
                            unfollow()
                        }
                        negativeButton(R.string.no) {}
                    }.showDialogWithContentDescriptionsDefaults()
                3 -> unfollow()
                1 -> {
                    setProgress(0)

                    FirestarterK<JSONObject>(lifecycleActivity, "friends/add", FormBody.Builder().add("id", companyId).build()) {
                        // The progress reset runs before the alive check, so it happens even when
                        // the fragment is gone.
                        setProgress(8)

                        if (FragmentUtils.isAlive(this)) {
                            if (it.result?.has("success") == true && it.result!!.getBoolean("success")) {
                                // A successful reply whose status is false means the follow awaits
                                // approval (2); an absent or true status means following (3).
                                // Example: {success:true, status:false} gives 2.
                                if (it.result!!.has("status") && !it.result!!.getBoolean("status")) {
                                    followStatus = 2

                                    showFragmentToastRes(this@FriendProjects, R.string.follow_request_sent)
                                } else {
                                    followStatus = 3

                                    showFragmentToastRes(this@FriendProjects, R.string.finished)
                                }

                                // updateProfile derives followStatus again from the returned
                                // JSON's follow key, so that value, not the one just set, is what
                                // the button ends up showing.
                                updateProfile(updateFollowingStatus(companyId, followStatus, false))
                            } else {
                                // A reply flagged unable carries its own message, which is shown
                                // as is; any other failure, including a null result, gets the
                                // generic toast.
                                if (it.result?.has("unable") == true && it.result!!.getBoolean("unable")) {
                                    showFragmentToast(this@FriendProjects, it.result!!.getString("message"))
                                } else {
                                    toastCheckConnectionOrErrorDefault()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun unfollow() {
        setProgress(0)

        FirestarterK<JSONObject>(lifecycleActivity, "friends/remove/", FormBody.Builder().add("id", companyId).build()) {
            setProgress(8)

            if (FragmentUtils.isAlive(this)) {
                if (it.result != null && it.result!!.getBoolean("success")) {
                    // On success the status drops to not following, and the button returns to
                    // follow through updateProfile.
                    followStatus = 1

                    showFragmentToastRes(this@FriendProjects, R.string.finished)

                    updateProfile(updateFollowingStatus(companyId, followStatus, false))
                } else {
                    toastCheckConnectionOrErrorDefault()
                }
            }
        }
    }

    private fun updateProfile(it: JSONObject?) {
        // A null object leaves the profile, the status and the button unchanged.
        if (it == null)
            return

        // Throws a JSONException if the object has no profile object.
        profileDetails = it.getJSONObject("profile")

        populateProfileInfo()

        // A follow value of "1" maps to following (3) and "0" maps to requested (2); an absent or
        // other value maps to not following (1).
        followStatus =
            if (it.has("follow") && it.getString("follow") == "1")
                3
            else if (it.has("follow") && it.getString("follow") == "0")
                2
            else
                1

        updateActionButton()
    }

    private fun updateActionButton() {
        // Expects the view to exist, because the button lookup is forced non-null; status 2 shows
        // requested, 3 shows unfollow, and anything else shows follow.
        view?.findViewById<Button>(R.id.bProfileAction)!!.setText(
            when (followStatus) {
                2 -> R.string.requested
                3 -> R.string.unfollow
                else -> R.string.follow
            }
        )
    }

    override fun getEmptyTextId(): Int = super.getEmptyTextId()

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
