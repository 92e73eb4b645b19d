/*
 * First-run account setup screen that greets the user by first name and starts the setup flow at
 * the user-type screen. The Next button posts cmdSubmit carrying this instance's hashCode, and
 * only cmdSetNextEnabled events carrying that same number toggle the button. Setup is finalized
 * through proceedWithSetup whenever the activity finishes, including via Skip.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import resources.getString as formattedStringOf
import resources.getString as stringOf
import com.dorderio.app.DialogScreen
import com.dorderio.app.Screen
import com.dorderio.app.fragments.tour.AccountSetupBase
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.getUserFirstName
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.onLaidOut
import com.dorderio.flyers.R
import kotlinx.android.synthetic.main.activity_account_setup.*
import config.AppInfo as AppInfoProvider

class AccountSetupActivity : ContainerActivity(), AccountSetupBase {

    override val toolbarActivity: ToolbarActivity get() = this

    override val fragment: Fragment? get() = null

    /**
     * Setup actions stay enabled until the activity starts finishing.
     */
    override val isSetupEnabled: Boolean get() = !isFinishing

    override fun setLoading(active: Boolean) = setProgressVisibility(if (active) View.VISIBLE else View.GONE)

    override var isNextEnabled = true

    override val layoutResId get() = R.layout.activity_account_setup

    override fun getMenuResId() = R.menu.skip

    override val toolbarMode get() = ContainerActivity.ToolbarMode.TRANSPARENT_TOOLBAR

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The layout variant in use marks tvTitle with a tag, which selects the single-line or
        // split greeting.
        tvTitle.text =
                if (tvTitle.tag == stringOf(R.string.single_line))
                    formattedStringOf(R.string.welcome_s, getUserFirstName())
                else
                    formattedStringOf(R.string.welcome_s_split_lines, getUserFirstName())

        tvMessage.text = formattedStringOf(R.string.customize_s_to_your_needs_by_answering_a_few_questions, AppInfoProvider.appName())
        bNext.setOnClickListener { Event("cmdSubmit", hashCode()).post3(0L) }
        // After layout, the container's bottom margin is set to the measured height so that the
        // button row does not cover its content.
        llButtons.onLaidOut {
            (container.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = height
            container.requestLayout()
        }
    }

    override fun onSetupComplete() {}

    fun onEventMainThread(event: Event) {
        if (event.command == "cmdSetNextEnabled" && event.number == hashCode())
            bNext.isEnabled = event.flag == true
    }

    /**
     * Both supertypes declare this method, so the interface's implementation is chosen explicitly.
     */
    override fun showDialog(dialog: DialogScreen, animate: Boolean) { super<AccountSetupBase>.showDialog(dialog, animate) }

    override fun showScreen(screen: Screen, animate: Boolean) { super<AccountSetupBase>.showScreen(screen, animate) }

    override fun finish() {
        // Runs before super.finish so that both skipping and any other finish call complete setup.
        proceedWithSetup()
        super.finish()
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == R.id.skip) {
            finish()
            true
        } else
            super.onOptionsItemSelected(item)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only a fresh start opens the first screen; a recreated activity keeps its restored back
        // stack.
        if (savedInstanceState == null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(false)

            startScreen(Screen.SETUP_USER_TYPE)
        }
    }

    override fun onBackStackChanged() {
        super.onBackStackChanged()

        // The up arrow appears only when there is a previous setup screen to return to.
        supportActionBar?.setDisplayHomeAsUpEnabled(supportFragmentManager.backStackEntryCount > 0)
    }
}
