package setup

import android.os.Bundle
import android.view.View
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import com.dorderio.app.DialogScreen
import com.dorderio.app.fragments.tour.SetupAppThemeSubmit1
import com.dorderio.app.fragments.tour.SetupAppThemeSubmit2
import com.dorderio.app.utilities.updateUserDetails
import com.dorderio.flyers.R

/**
 * The last question of the account setup: the app's look (light, dark or as the system). The
 * answer is saved on the user's record ("default_ui"); then [SetupAppThemeSubmit2] applies it and
 * ends the setup.
 */
class SetupAppTheme : SetupAccountDialog() {

    override val screen = DialogScreen.SETUP_APP_THEME

    override val layoutId: Int
        get() = R.layout.dialog_setup_app_theme

    /** The night mode the app has now */
    val currentTheme: Int
        get() = AppCompatDelegate.getDefaultNightMode()

    /** The themes by their button, with the name the user's record keeps */
    private val themes = mapOf(
        R.id.rbLight to (AppCompatDelegate.MODE_NIGHT_NO to "light"),
        R.id.rbDark to (AppCompatDelegate.MODE_NIGHT_YES to "dark"),
        R.id.rbSystem to (AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM to "system")
    )

    private val group: RadioGroup?
        get() = view?.findViewById(R.id.rgTheme)

    override fun setupButtons(db: AlertDialog.Builder) {
        db.setPositiveButton(R.string.finish) { _, _ -> }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        themes.entries.firstOrNull { it.value.first == currentTheme }?.let { group?.check(it.key) }
            ?: group?.check(R.id.rbSystem)
    }

    override fun onDialogCreated(dialog: AlertDialog) {
        super.onDialogCreated(dialog)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener { submit() }
    }

    private fun submit() {
        val (theme, value) = themes[group?.checkedRadioButtonId ?: View.NO_ID] ?: return
        val context = activity ?: return
        if (view?.findViewById<View>(R.id.progressMain)?.visibility == View.VISIBLE)
            return

        setProgressVisibility(View.VISIBLE)
        context.updateUserDetails(
            "default_ui" to value,
            success = SetupAppThemeSubmit1(this),
            completion = { SetupAppThemeSubmit2(this, theme, value, context)() }
        )
    }
}
