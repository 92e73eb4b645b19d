/*
 * Finishes account creation for a user who arrives from Google or Facebook sign-in. onCreate
 * copies the account, token and profile extras from the launching intent into fields.
 * onRestoreState then shows the matching provider logo and relabels the register button. register,
 * which overrides RegisterScreen, passes the chosen country, language and email opt-in to the
 * inherited Google or Facebook sign-in method. Every form control is looked up through
 * getCachedView, which keeps found views in viewCache. Event, save and restore callbacks run the
 * RegisterScreen (and SignIn) defaults before the superclass versions.
 */
package com.dorderio.app.activity.main;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dorderio.app.SignIn;
import com.dorderio.app.SignInActivity;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.register;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.flyers.R;
import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.HashMap;


public final class SocialRegisterActivity extends SignInActivity implements RegisterScreen {
    /**
     * Filled from the launching intent in onCreate. register and onRestoreState test googleAccount
     * before facebookToken, so if both are present the Google path wins.
     */
    public GoogleSignInAccount googleAccount;
    public AccessToken facebookToken;
    public String email;
    public String firstName;
    public String lastName;
    /**
     * Defaults to false when the extra is absent; it is only forwarded to signInWithFacebook.
     */
    public boolean enteredCustomEmail;
    /**
     * Maps layout ids (boxed as Integer) to views; created lazily on the first getCachedView call.
     */
    public HashMap viewCache;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_social_register;
    }

    @Override
    public SignInActivity getSignInActivity() {
        return this;
    }

    @Override
    public EditText getCountryField() {
        // Each getter below casts the cached view to its declared core view class, so a layout
        // that holds a different view type under that id fails with ClassCastException.
        return (TextInputEditText) getCachedView(R.id.etCountry);
    }

    @Override
    public EditText getLanguageField() {
        return (TextInputEditText) getCachedView(R.id.etLanguage);
    }

    @Override
    public Button getRegisterButton() {
        return (com.dorderio.core.view.Button) getCachedView(R.id.bRegister);
    }

    @Override
    public View getTermsLayout() {
        return (LinearLayout) getCachedView(R.id.llTerms);
    }

    @Override
    public TextView getTermsTextView() {
        return (com.dorderio.core.view.TextView) getCachedView(R.id.tvTerms);
    }

    @Override
    public CheckBox getTermsCheckBox() {
        return (com.dorderio.core.view.CheckBox) getCachedView(R.id.cbTerms);
    }

    @Override
    public View getPrivacyLayout() {
        return (LinearLayout) getCachedView(R.id.llPrivacy);
    }

    @Override
    public TextView getPrivacyTextView() {
        return (com.dorderio.core.view.TextView) getCachedView(R.id.tvPrivacy);
    }

    @Override
    public CheckBox getPrivacyCheckBox() {
        return (com.dorderio.core.view.CheckBox) getCachedView(R.id.cbPrivacy);
    }

    @Override
    public CheckBox getEmailNotificationsCheckBox() {
        return (com.dorderio.core.view.CheckBox) getCachedView(R.id.cbEmailNotifications);
    }

    @Override
    public void register(String country, String language, boolean optInEmail) {
        // Set before branching, so it is true even on the path that only finishes the activity.
        loginInProgress = true;

        // Both provider paths record the registration event first and pass false as the fifth or
        // sixth argument. With neither an account nor a token there is nothing to register with,
        // so the activity just closes.
        if (googleAccount != null) {
            RegistrationKt.trackRegistrationEvent(country, language);
            signInWithGoogle(googleAccount, false, country, language, optInEmail);
        } else if (facebookToken != null) {
            RegistrationKt.trackRegistrationEvent(country, language);
            signInWithFacebook(facebookToken, email, firstName, lastName, enteredCustomEmail, false, country, language, optInEmail);
        }
        else
            finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate so the fields are already set if the base
        // class calls back into this activity; onRestoreState, for one, reads googleAccount and
        // facebookToken.
        googleAccount = getIntent().getParcelableExtra("GOOGLE_ACCOUNT");
        facebookToken = getIntent().getParcelableExtra("FACEBOOK_TOKEN");
        email = getIntent().getStringExtra("EMAIL");
        enteredCustomEmail = getIntent().getBooleanExtra("ENTERED_CUSTOM_EMAIL", false);
        firstName = getIntent().getStringExtra("FIRST_NAME");
        lastName = getIntent().getStringExtra("LAST_NAME");

        super.onCreate(savedInstanceState);

        setTitle(R.string.register);
    }

    @Override
    public void onEventMainThread(Event event) {
        RegisterScreen.DefaultImpls.onEventMainThread(this, event);
        super.onEventMainThread(event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        RegisterScreen.DefaultImpls.onSaveInstanceState(this, outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // Runs the SignIn defaults, then the RegisterScreen defaults, before this screen's own
        // view setup.
        SignIn.DefaultImpls.onRestoreState(this, savedInstanceState);
        RegisterScreen.DefaultImpls.onRestoreState(this, savedInstanceState);

        ImageView ivAppLogo = (ImageView) getCachedView(R.id.ivAppLogo);

        int iconResId;

        // Picks the large logo of the provider that brought the user here; with neither provider
        // the id is 0, which leaves the ImageView without an image.
        if (googleAccount != null)
            iconResId = R.drawable.source_google_large;
        else if (facebookToken != null)
            iconResId = R.drawable.source_facebook_large;
        else
            iconResId = 0;

        ivAppLogo.setImageResource(iconResId);

        // Hands each control to its holder in the utilities.test register object, so those holders
        // point at this activity's current views.
        register.button.signInGoogle.INSTANCE.set(getGoogleButton());
        register.button.signInFacebook.INSTANCE.set(getFacebookButton());
        register.button.registerAccount.INSTANCE.set(getRegisterButton());
        register.checkBox.emailNotifications.INSTANCE.set(getEmailNotificationsCheckBox());
        register.checkBox.terms.INSTANCE.set(getTermsCheckBox());
        register.checkBox.privacy.INSTANCE.set(getPrivacyCheckBox());
        register.textField.language.INSTANCE.set(getLanguageField());
        register.textField.country.INSTANCE.set(getCountryField());

        // The register button is handled as a TextView here only to replace its label with the
        // create-account text.
        TextView tvRegister = getRegisterButton();
        tvRegister.setText(R.string.create_account);
    }

    @Override
    public boolean tryPopCurrentScreen() {
        final boolean popped = super.tryPopCurrentScreen();

        // Only when the superclass popped nothing and the fragment back stack is empty is the
        // progress indicator hidden; outside offline mode, provideUserConsent is then called with
        // false.
        if (!popped) {
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() <= 0) {
                setProgressVisibility(View.GONE);

                if (!UsageKt.isOfflineMode())
                    CookiesKt.provideUserConsent(this, false);
            }
        }

        return popped;
    }

    public View getCachedView(int i) {
        // Lookups that return null are stored as null, so the next call for that id finds no entry
        // and searches the hierarchy again.
        if (viewCache == null) viewCache = new HashMap();

        View view = (View) viewCache.get(i);

        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }

        return view;
    }
}
