package profile

import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.dorderio.app.fragments.PopulateProfileResponseCallback
import com.dorderio.app.utilities.fetchUserDetails
import common.ScreenId

/**
 * A screen that shows a user's profile: their name, description, picture and country, in the
 * views it gives here.
 */
interface UserProfile {

    /** The view of the user's country, once the screen has its views */
    fun getProfileCountry(): TextView?

    /** The view of the user's picture */
    fun getProfilePicture(): ImageView?

    /** The view of the user's description */
    fun getProfileDescription(): TextView?

    /** The view of the user's name */
    fun getProfileName(): TextView?

    /** The screen itself */
    fun getScreenFragment(): Fragment

    /** What the screen is, among the app's screens */
    fun getScreenRef(): ScreenId?

    /** The screen itself ([getScreenFragment]) */
    fun profileFragment(): Fragment = getScreenFragment()

    /** The view of the user's country ([getProfileCountry]) */
    fun countryView(): TextView? = getProfileCountry()

    /**
     * Fills the profile views. By default the signed-in user's details are fetched again and
     * their country is shown, named from its code ([PopulateProfileResponseCallback]); a screen
     * showing another user fills the views from that user's profile.
     */
    fun populateProfileInfo() {
        val context = profileFragment().context ?: return
        fetchUserDetails(context, onSuccess = PopulateProfileResponseCallback(this))
    }
}
