/*
 * Runs the profile editing screen: it shows cached user details at once, refreshes them from the
 * server, and saves edits when the user navigates back. Saving goes through tryPopCurrentScreen,
 * which validates the fields, then uploadProfilePictureAndUpdateUserDetails, which uploads any
 * newly cropped picture, and finally updateUserDetails, which sends the changes or applies only a
 * local language and country change. If the server profile has not loaded yet, saving first calls
 * fetchUserDetails(true), whose success re-enters the upload step. Picture selection runs from
 * openImagePicker through onActivityResult, where the picked image is cropped and stored in
 * photoUri.
 */
package com.dorderio.app.activity.main

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import api.ApiResponse
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.Language
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.CropImageActivity
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.applyLocale as applyLocaleCodes
import com.dorderio.app.utilities.contactSupport
import com.dorderio.app.utilities.fetchCountry
import com.dorderio.app.utilities.fetchLanguage
import com.dorderio.app.utilities.fullName
import com.dorderio.app.utilities.getHashedPassword
import com.dorderio.app.utilities.getPreferencesEditor as getPreferenceEditor
import com.dorderio.app.utilities.handleActivityResult
import com.dorderio.app.utilities.isAppFlavorSet
import com.dorderio.app.utilities.isFlyrVideoApp
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isValidEmail
import com.dorderio.app.utilities.languageCode
import com.dorderio.app.utilities.preSignInCountryCode
import com.dorderio.app.utilities.requestUserDetails
import com.dorderio.app.utilities.test.editProfile
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.tryAgain
import com.dorderio.app.utilities.unregisterFbCallback
import com.dorderio.app.utilities.updateUser
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.app.utilities.userPrefs as usagePrefs
import com.dorderio.app.utilities.userLocale
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.onUiThread as runOnUi
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.MediaProvider
import com.dorderio.core.util.alert as alertCompat
import com.dorderio.core.util.assertPermissions
import com.dorderio.core.util.lacksPermission
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadUri
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.onImeAction
import com.dorderio.core.util.setProgressValue as setProgress
import com.dorderio.core.util.showWithTestKeys as showCompat
import com.dorderio.core.util.textString
import com.dorderio.core.util.iToast as toast
import com.dorderio.flyers.R
import com.facebook.CallbackManager
import com.onesignal.OneSignal
import com.theartofdev.edmodo.cropper.CropImage
import notifications.OneSignalCallbacks
import common.SupportInfo
import de.greenrobot.event.EventBus
import ui.clearError
import logging.logException as logThrowable
import ui.shakeError
import ui.shakeError as shakeErrorMessage
import common.getBoolean as booleanPref
import common.defaultPrefs
import common.put as putPref
import resources.getString as resString
import resources.getString as resStringFormat
import common.getString as stringPref
import kotlinx.android.synthetic.main.activity_edit_profile.*
import listeners.EditProfileDismissListener
import okhttp3.FormBody
import org.json.JSONObject
import security.passwordHash
import java.io.File
import java.net.URL

class EditProfileActivity : ToolbarActivity() {
    /**
     * Cropped picture chosen in this session but not yet uploaded. It is kept across recreation
     * under "PROFILE_PICTURE", and populateFields prefers it over the stored picture.
     */
    var photoUri: Uri? = null

    /**
     * Becomes true only after a fetch returns user details. Until then, any save is deferred
     * behind fetchUserDetails(true).
     */
    var profileLoaded = false

    /**
     * Facebook callback manager. It receives every activity result this screen does not handle
     * itself, and it is unregistered in onDestroy.
     */
    val callbackManager: CallbackManager = CallbackManager.Factory.create()

    /**
     * The first showError call only sets this flag and shows a toast. Later calls show the full
     * support alert.
     */
    var errorShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.edit_profile)

        // Restores the pending picture before populateFields runs, so a rotation keeps the unsaved
        // selection visible.
        photoUri = savedInstanceState?.getParcelable("PROFILE_PICTURE")

        // Fills the form from the cache straight away. fetchUserDetails(false) below then
        // refreshes it from the server.
        populateFields(Cache.userDetails)

        bProfilePicture.setOnClickListener {
            // 5001 is the same request code that onRequestPermissionsResult checks, so the picker
            // opens after the permission prompt too.
            if (assertPermissions(5001, Manifest.permission.CAMERA))
                openImagePicker()
        }

        // The language field acts as a button. Only ACTION_UP opens the picker and consumes the
        // event, and performClick keeps accessibility click handling intact.
        etLanguage.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showDialogFactory(DialogScreen.LANGUAGE_PICKER)
                v.performClick()
                true
            } else
                false
        }

        etCountry.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                showDialogFactory(DialogScreen.COUNTRY_PICKER)
                v.performClick()
                true
            } else
                false
        }

        // The keyboard action on the last field goes through handleBackPress rather than a
        // separate save path.
        etPassword.onImeAction { handleBackPress() }

        // Accounts signed in through Google or Facebook with no stored password have nothing to
        // confirm. The current-password field is hidden, and the new-password field is relabelled
        // as a plain password.
        if (defaultPrefs().stringPref("password").isEmpty() &&
            (defaultPrefs().stringPref("userProfileKeyGoogleToken").isNotEmpty() ||
                    defaultPrefs().stringPref("userProfileKeyFacebookToken").isNotEmpty())) {
            tilCurrentPassword.visibility = View.GONE
            tilPassword.hint = resString(R.string.password)
        }

        fetchUserDetails(false)
    }

    public override fun onDestroy() {
        callbackManager.unregisterFbCallback()

        super.onDestroy()
    }

    override val layoutResId: Int
        get() = R.layout.activity_edit_profile

    /**
     * Registers each input view with its editProfile test key holder.
     */
    override fun onRestoreState(savedInstanceState: Bundle?) {
        editProfile.button.chooseProfilePicture.set(bProfilePicture)
        editProfile.textField.firstName.set(etFirstName)
        editProfile.textField.lastName.set(etLastName)
        editProfile.textField.aboutYou.set(etDesc)
        editProfile.textField.language.set(etLanguage)
        editProfile.textField.country.set(etCountry)
        editProfile.textField.email.set(etEmail)
        editProfile.textField.password.set(etPassword)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == 5001)
            // Opens the picker whether or not the permission was granted. openImagePicker checks
            // the camera permission itself and falls back to a gallery-only chooser.
            openImagePicker()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("PROFILE_PICTURE", photoUri)
    }

    /**
     * Back navigation is what saves the form. The method returns true so the screen stays open
     * while the save runs, and the later steps call finish. It returns false only when fragments
     * remain on the back stack.
     */
    override fun tryPopCurrentScreen(): Boolean {
        if (!super.tryPopCurrentScreen()) {
            if (supportFragmentManager.backStackEntryCount > 0)
                return false

            var errors = false

            // Clears old errors first, so only problems from this attempt are shown. All checks
            // run, so every invalid field shakes at once.
            arrayOf<TextView>(
                etFirstName,
                etLastName,
                etEmail,
                etCurrentPassword,
                etPassword
            ).forEach { it.clearError() }

            etFirstName.also {
                if (it.textString.isEmpty()) {
                    it.shakeError(R.string.please_enter_a_first_name)
                    errors = true
                }
            }

            etLastName.also {
                // Last name is required only if the cached profile already had a non-empty one.
                // For example, a blank field with a cached "Smith" is an error, but a blank field
                // with no cached value is not.
                if (it.textString.isEmpty() && Cache.userDetails?.get(BrandKitField.LAST_NAME.key)?.firstOrNull()?.isNotEmpty() == true) {
                    it.shakeError(R.string.please_enter_a_last_name)
                    errors = true
                }
            }

            etEmail.also {
                if (!it.textString.isValidEmail()) {
                    it.shakeError(R.string.please_enter_a_valid_email_address)
                    errors = true
                }
            }

            etPassword.also {
                val enteredPassword = it.textString

                // The current password is checked only when a new password is entered and the
                // confirmation field is visible.
                if (enteredPassword.isNotEmpty() && tilCurrentPassword.visibility == View.VISIBLE) {
                    etCurrentPassword.also {
                        val enteredCurrentPassword = it.textString
                        val storedPassword = getHashedPassword()

                        if (enteredCurrentPassword.isEmpty()) {
                            it.shakeError(R.string.please_enter_password)
                            errors = true
                        } else if (storedPassword != enteredCurrentPassword && storedPassword != passwordHash(enteredCurrentPassword)) {
                            it.shakeError(R.string.incorrect_password)
                            errors = true
                        }
                    }
                }
            }

            etPassword.also {
                val enteredPassword = it.textString

                // An empty new password means no change. A non-empty one must have at least 8
                // characters, so "abc1234" (7) fails.
                if (enteredPassword.isNotEmpty() && enteredPassword.length < 8) {
                    it.shakeErrorMessage(resStringFormat(R.string.at_least_d_characters, 8).capitalize(userLocale))
                    errors = true
                }
            }

            if (!errors)
                uploadProfilePictureAndUpdateUserDetails()
        }

        return true
    }

    /**
     * Compares the form with the cached details and preferences. It then either finishes with no
     * changes, defers to a profile fetch, sends an update, or applies only a local language and
     * country change.
     */
    fun updateUserDetails(photoUrl: String?) {
        val userDetails = Cache.userDetails

        val newEmail = etEmail.textString
        // Null when the confirmation field is hidden, so social-login accounts send no current
        // password.
        val currentPassword = if (tilCurrentPassword.visibility == View.VISIBLE) etCurrentPassword.textString else null
        val newPassword = etPassword.textString.nullIfEmpty()
        val newFirstName = etFirstName.textString
        val newLastName = etLastName.textString
        val newName = fullName(newFirstName, newLastName)
        val newBio = etDesc.textString
        // The language and country fields show display names, but their tags hold the codes. An
        // empty string is used when no code is set.
        val newLangCode = etLanguage.tag?.toString() ?: ""
        val newCountryCode = etCountry.tag?.toString() ?: ""

        // A non-null photoUrl means a new picture was just uploaded, which always counts as a
        // change.
        var userDetailsChanged = photoUrl != null ||
                newEmail != defaultPrefs().stringPref("user_email") ||
                newPassword != null ||
                newFirstName != (userDetails?.get(BrandKitField.FIRST_NAME.key)?.firstOrNull() ?: "") ||
                newLastName != (userDetails?.get(BrandKitField.LAST_NAME.key)?.firstOrNull() ?: "") ||
                newBio != (userDetails?.get(BrandKitField.ABOUT_ME.key)?.firstOrNull() ?: "")

        // Language and country are compared only when nothing else changed. If they match too, the
        // screen closes without any request.
        if (!userDetailsChanged) {
            val newLanguage = newLangCode != (userDetails?.get("language_code")?.firstOrNull() ?: "")
            val newCountry = newCountryCode != (userDetails?.get("country_code")?.firstOrNull() ?: "")

            if (!newLanguage && !newCountry)
                return finish()
        }

        showProgressDialogRes(R.string.updating)
        // Attached so that dismissing the progress dialog goes through EditProfileDismissListener.
        // Each completion path clears it before dismissing the dialog itself.
        currentDialog?.setOnDismissListener(EditProfileDismissListener(this))

        val params = mutableListOf(
            BrandKitField.FIRST_NAME.key to newFirstName,
            BrandKitField.LAST_NAME.key to newLastName,
            BrandKitField.ABOUT_ME.key to newBio,
            "profile_picture" to (photoUrl ?: "")
        )

        if (userDetails != null) {
            val storedEmail = userDetails[BrandKitField.EMAIL.key]?.firstOrNull()

            // Email is sent only when the server has no stored email or it still matches the
            // locally saved one.
            if (storedEmail == null || storedEmail == defaultPrefs().stringPref("user_email"))
                params.add(BrandKitField.EMAIL.key to newEmail)
        }

        // In these cases language and country go to the server, and the update path is forced even
        // if only they changed. Otherwise a pure language or country change takes the local branch
        // at the end.
        if (isPdfFlavor() || isFlyrVideoApp || isAppFlavorSet ||
            !userDetails?.get("language_code").isNullOrEmpty() || !usagePrefs.booleanPref("prefsKeyNew")) {
            params.add("language_code" to newLangCode)
            params.add("country_code" to newCountryCode)

            userDetailsChanged = true
        }

        // Saving without a loaded profile first fetches it. On success, fetchUserDetails(true)
        // restarts this flow through uploadProfilePictureAndUpdateUserDetails.
        if (userDetailsChanged && !profileLoaded) {
            showProgressDialogRes(R.string.loading)
            fetchUserDetails(true)
        } else if (userDetailsChanged) {
            // Status codes below 300 never show an error. A 409 is shown only when the email was
            // not changed, so a conflict on a new email stays silent. Any other code of 300 or
            // above is shown. The callback returns whether dismissDialog reported a dismissal.
            updateUser(
                *params.toTypedArray(),
                email = newEmail,
                password = newPassword,
                currentPassword = currentPassword,
                name = newName,
                photoUrl = photoUrl,
                onError = {
                    currentDialog?.setOnDismissListener(null)
                    val dismissed = dismissDialog()

                    if (it.statusCode >= 300 && (it.statusCode != 409 || newEmail == defaultPrefs().stringPref("user_email") &&
                                (it.statusCode != 401 || newPassword != null)))
                        showError(it)

                    dismissed
                }
            ) {
                // On success, refreshes the OneSignal tags before closing.
                OneSignal.getTags(OneSignalCallbacks)

                this@EditProfileActivity.finish()
            }
        } else {
            currentDialog?.setOnDismissListener(null)
            dismissDialog()

            // commit writes synchronously, so the pending codes are stored before RecreateEvent
            // makes other screens rebuild.
            getPreferenceEditor()
                .putString("prefsKeyPendingLanguageCode", newLangCode)
                .putString("prefsKeyPendingCountryCode", newCountryCode)
                .commit()

            EventBus.getDefault().post(ToolbarActivity.RecreateEvent())

            applyLocaleCodes(newLangCode, newCountryCode)

            finish()
        }
    }

    /**
     * With a new picture, it makes sure the profile is loaded, uploads the file and confirms the
     * upload with the server. The resulting URL is then passed to updateUserDetails. Without a
     * picture it goes straight to updateUserDetails(null).
     */
    fun uploadProfilePictureAndUpdateUserDetails() {
        val uri = photoUri

        if (uri != null && !profileLoaded) {
            showProgressDialogRes(R.string.loading)
            currentDialog?.setOnDismissListener(EditProfileDismissListener(this))
            fetchUserDetails(true)
        } else if (uri != null) {
            showProgressDialogRes(R.string.updating)
            val onDismiss = EditProfileDismissListener(this)
            currentDialog?.setOnDismissListener(onDismiss)

            // The cropped picture's URI is turned into a File by parsing it as a URL and then as a
            // URI.
            uploadFileToS3(
                File(URL(photoUri.toString()).toURI()),
                "original",
                false,
                "jpg",
                bucket = "uploads.example",
                directory = "virginia",
                onProgress = { progress ->
                    isDialogShowing.also { isProgressShown ->
                        if (isProgressShown) runOnUi {
                            // Progress arrives as a fraction, for example 0.425 becomes 42. The
                            // dialog is shown again as non-cancelable with the dismiss listener
                            // re-attached. Any exception is passed to logThrowable instead of
                            // escaping.
                            if (isProgressShown) {
                                try {
                                    showProgressDialogRes(R.string.updating, cancelable = false)
                                    currentDialog?.setProgress((progress * 100f).toInt())
                                    currentDialog?.setOnDismissListener(onDismiss)
                                } catch (e: Throwable) {
                                    logThrowable(6, e)
                                }
                            }
                        }
                    }
                }
            ) { state, url, key, _ ->
                currentDialog?.setOnDismissListener(null)

                // Acts only if the progress dialog is still showing when the upload ends. The
                // listener was cleared just before, so dismissing here does not run
                // EditProfileDismissListener.
                if (isDialogShowing) when (state) {
                    FileUpload.COMPLETED -> {
                        // Sends the storage key to "upload/success". The URL is saved and used
                        // only when the response reports success.
                        val body = FormBody.Builder()
                            .add("type", "profile")
                            .add("bucket", "uploads.example")
                            .add("key", key)
                            .build()

                        FirestarterK<JSONObject>(this, "upload/success", body, authorized = true, callback = { r ->
                            val json = r.body

                            if (json != null && json.getBoolean("success")) {
                                defaultPrefs().putPref("profile_picture", url)
                                updateUserDetails(url)
                            } else if (dismissDialog())
                                showError(r, R.string.failed_to_load_image, "picture_resize")
                        })
                    }
                    // Shows an error only when dismissDialog reports that a dialog was dismissed.
                    // A cancel just closes the dialog.
                    FileUpload.FAILED -> if (dismissDialog())
                        showError(messageRes = R.string.failed_to_load_image, reasonSuffix = "picture_upload")
                    FileUpload.CANCELED -> dismissDialog()
                    else -> {
                    }
                }
            }
        } else
            updateUserDetails(null)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Request code 99 comes from openImagePicker. The image is loaded first, then cropped
            // to a square 344 by 344 picture in CropImageActivity.
            99 -> if (resultCode == Activity.RESULT_OK) {
                ImageProvider.fetchImage(data, this, R.string.loading) { image ->
                    if (image != null) {
                        val builder = CropImage.activity(image.uri)
                        builder.setAspectRatio(1, 1)
                        builder.setRequestedSize(344, 344)
                        builder.b(40, 40)
                        builder.setActivityTitle(resString(R.string.action_crop))
                        startActivityForResult(
                            builder.getIntent(this, CropImageActivity::class.java),
                            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE
                        )
                    } else
                        toast(R.string.please_use_another_app_as_the_source)
                }
            }

            CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                // The crop result becomes the pending picture and is previewed. It is uploaded on
                // save.
                CropImage.getActivityResult(data)?.uri?.let {
                    photoUri = it

                    it.loadUri().fit().centerCrop().into(ivProfilePicture)
                }
            }

            else -> callbackManager.handleActivityResult(requestCode, resultCode, data)
        }
    }

    // Events ================================================================================================

    fun onEventMainThread(e: Event) {
        // Receives picker selections posted through EventBus on the main thread. The tag stores
        // the code that updateUserDetails sends, and the text shows the readable name.
        when (e.command) {
            "cmdCountrySelected" -> {
                val c = e.data as Country
                etCountry.tag = c.code // We need it later
                etCountry.setText(c.name)
            }

            "cmdLanguageSelected" -> {
                val l = e.data as Language
                etLanguage.tag = l.code // We need it later
                etLanguage.setText(l.name)
            }
        }
    }

    // User profile functions ================================================================================

    fun fetchUserDetails(updateFlow: Boolean) {
        // With updateFlow true, the loading dialog's listener is cleared and work continues only
        // if dismissDialog reports true. With false, the result is always applied.
        requestUserDetails { _, userDetails ->
            if (updateFlow)
                currentDialog?.setOnDismissListener(null)

            if (!updateFlow || dismissDialog()) {
                if (userDetails != null) {
                    populateFields(userDetails)

                    // Marks the profile as loaded, which lets later saves skip the fetch.
                    profileLoaded = true

                    val langCode = languageCode
                    val countryCode = preSignInCountryCode

                    // The field is filled with the name looked up for the code and re-enabled.
                    // With no code it is cleared but still enabled.
                    if (langCode != null) {
                        fetchLanguage(langCode) {
                            etLanguage.setText(it.name)
                            etLanguage.isEnabled = true
                        }
                    } else {
                        etLanguage.setText(null)
                        etLanguage.isEnabled = true
                    }

                    if (countryCode != null) {
                        fetchCountry(countryCode) {
                            etCountry.setText(it.name)
                            etCountry.isEnabled = true
                        }
                    } else {
                        etCountry.setText(null)
                        etCountry.isEnabled = true
                    }

                    applyLocaleCodes(langCode, countryCode)

                    // Resumes the save that was deferred while the profile loaded.
                    if (updateFlow)
                        uploadProfilePictureAndUpdateUserDetails()
                } else {
                    // On failure the pickers are disabled and emptied, so no language or country
                    // can be chosen without loaded data.
                    etLanguage.isEnabled = false
                    etCountry.isEnabled = false

                    etLanguage.setText(null)
                    etCountry.setText(null)

                    tryAgain()
                }
            }
        }
    }

    /**
     * The first failure only shows a toast, if a message is given. Later failures show an alert
     * offering cancel or contacting support.
     */
    fun showError(result: ApiResponse<*>? = null, messageRes: Int? = null, reasonSuffix: String? = null) {
        if (errorShown) {
            alertCompat(
                resStringFormat(
                    R.string.please_try_again_later_or_contact_support_at_s,
                    resString(R.string.support_at_app_com)
                ),
                resString(messageRes ?: R.string.terrible_failure)
            ) {
                negativeButton(android.R.string.cancel) {
                    // Cancel runs the same dismiss handling as closing the progress dialog.
                    EditProfileDismissListener(this@EditProfileActivity).onDismiss(null)
                }

                positiveButton(resStringFormat(R.string.contact_s, SupportInfo.contact.displayName)) {
                    // Builds a reason such as "update_profile_picture_resize_500" from the suffix
                    // and status. With neither, it is just "update_profile". The HTTP status and
                    // body are attached when a response exists.
                    contactSupport { json ->
                        json.put(
                            "reason",
                            "update_profile" +
                                    (if (reasonSuffix != null) "_$reasonSuffix" else "") +
                                    (if (result != null) "_${result.statusCode}" else "")
                        )

                        if (result != null)
                            json.put("http_status", result.statusCode).put("http_result", result.body)
                    }

                    this@EditProfileActivity.finish()
                }
            }.showCompat(positiveButtonTestKey = feedback.button.contact.key)
        } else {
            errorShown = true

            if (messageRes != null)
                toast(messageRes)
        }
    }

    /**
     * Fills the form from the given details, falling back to preferences. The picture comes from
     * photoUri first, then from the stored "profile_picture" path; with neither, the image view is
     * left as it is.
     */
    fun populateFields(userDetails: Map<String, Collection<String>>?) {
        val photo = photoUri

        when {
            photo != null -> {
                photo.loadUri()
                    .fit()
                    .centerCrop()
                    .into(ivProfilePicture)
            }
            defaultPrefs().stringPref("profile_picture").isNotEmpty() -> {
                defaultPrefs().stringPref("profile_picture").loadPath()
                    .fit()
                    .centerCrop()
                    .into(ivProfilePicture)
            }
        }

        // First name falls back to the saved "username". Email always comes from preferences,
        // never from userDetails.
        etFirstName.setText(userDetails?.get(BrandKitField.FIRST_NAME.key)?.firstOrNull() ?: defaultPrefs().stringPref("username"))

        etLastName.setText(userDetails?.get(BrandKitField.LAST_NAME.key)?.firstOrNull())

        etDesc.setText(userDetails?.get(BrandKitField.ABOUT_ME.key)?.firstOrNull())

        etEmail.setText(defaultPrefs().stringPref("user_email"))

        // The tags are reset to the current codes. fetchUserDetails fills the visible names
        // separately.
        etLanguage.tag = languageCode // We need it later

        etCountry.tag = preSignInCountryCode // We need it later
    }

    /**
     * Builds a chooser for picking an image, with camera capture offered only when a camera exists
     * and permission is held. The result comes back under request code 99.
     */
    fun openImagePicker() {
        val intents: Collection<Intent> =
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && !lacksPermission(Manifest.permission.CAMERA)) {
                // Above Android Q a single capture intent is used. Otherwise one explicit capture
                // intent is made for each app that handles ACTION_IMAGE_CAPTURE.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                    listOf(ImageProvider.createCaptureIntent())
                else
                    packageManager.queryIntentActivities(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0).map {
                        it.activityInfo.let { intentInfo ->
                            ImageProvider.createCaptureIntent()
                                .setComponent(ComponentName(intentInfo.packageName, intentInfo.name))
                                .setPackage(intentInfo.packageName)
                        }
                    }
            } else
                emptyList()

        // Camera intents are added as extra chooser entries. With none, MediaProvider builds a
        // chooser from the pick intent alone.
        startActivityForResult(
            if (intents.isNotEmpty())
                Intent.createChooser(ImageProvider.createPickIntent(false), resString(R.string.complete_action_using))
                    .putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray<Parcelable>())
            else
                MediaProvider.createChooser(ImageProvider.createPickIntent(false), this, R.string.complete_action_using),
            99
        )
    }
}
