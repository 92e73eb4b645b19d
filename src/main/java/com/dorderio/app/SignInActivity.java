/*
 * Abstract base for sign-in screens that offers email, Facebook and Google sign-in. It hands the
 * actual sign-in, sign-up, error display and most lifecycle work to the static helpers in
 * SignIn.DefaultImpls, passing itself as the interface instance. It owns the state those helpers
 * read and write through the getters and setters here: five boolean flags, plus the Google and
 * Facebook helper objects, which must be set before their getters are used. Every startActivity
 * variant marks that another activity was launched, and onStart clears that mark, so finish clears
 * the session only when a result is awaited and nothing was launched since the last start.
 */
package com.dorderio.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.FacebookKt;
import com.dorderio.app.utilities.GoogleAuthentication;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.flyers.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import logging.Logger2;

import kotlin.Unit;

import okhttp3.RequestBody;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public abstract class SignInActivity extends ToolbarActivity implements SignIn {
    /**
     * Backs isOnboarding and setOnboarding.
     */
    public boolean loginInProgress;
    /**
     * Backs isRegistering and setRegistering.
     */
    public boolean signOutPending;
    /**
     * Backs isAwaitingResult; when true, finish clears the session unless another activity was
     * launched since onStart.
     */
    public boolean finishRequested;
    /**
     * Backs isSignInInProgress and is reset to false on every onStart.
     */
    public boolean pendingResult;
    /**
     * Null until setGoogleAuthentication runs; getGoogleAuthentication throws while it is null.
     */
    public GoogleAuthentication googleAuthentication;
    /**
     * Null until setFacebookCallbacks runs; getFacebookCallbacks, which onDestroy may also call,
     * throws while it is null.
     */
    public CallbackManager fbCallbacks;
    /**
     * Backs isActivityLaunched; each startActivity override sets it to true and onStart resets it
     * to false.
     */
    public boolean launchingExternal;

    @Override
    public void signInWithEmail(final String emailWithSuffix, final String password, final String firstName, final String lastName, final Function1<? super String, Unit> onSuccess, final Function1<? super String, Unit> onUserDoesNotExist, final Function1<? super String, Unit> onWrongCredentials) {
        SignIn.DefaultImpls.signInWithEmail(this, emailWithSuffix, password, firstName, lastName, onSuccess, onUserDoesNotExist, onWrongCredentials);
    }

    @Override
    public void setAwaitingResult(boolean z) {
        this.finishRequested = z;
    }

    @Override
    public GoogleAuthentication getGoogleAuthentication() {
        GoogleAuthentication googleAuthentication = this.googleAuthentication;
        if (googleAuthentication != null) {
            return googleAuthentication;
        }
        // Property was never initialized
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("googleClient");
        // The call above always throws; this statement only lets the method end without a return
        // value.
        throw null;
    }

    @Override
    public void verifyBeforeProceeding(boolean z, String emailWithSuffix, Function1<? super String, Unit> onWrongCredentials, kotlin.jvm.functions.Function0<Unit> proceed) {
        SignIn.DefaultImpls.verifyBeforeProceeding(this, z, emailWithSuffix, onWrongCredentials, proceed);
    }

    @Override
    public void setActivityLaunched(boolean z) {
        this.launchingExternal = z;
    }

    @Override
    public boolean shouldShowSignIn() {
        return SignIn.DefaultImpls.shouldShowSignIn(this);
    }

    @Override
    public void checkEmailAddress(String emailWithSuffix, Function2<? super String, ? super String, Unit> callback) {
        SignIn.DefaultImpls.checkEmailAddress(this, emailWithSuffix, callback);
    }

    @Override
    public void signInWithFacebook(final AccessToken token, final String firstName, final String lastName, final String email, final boolean z, final boolean z2, final String str, final String str2, final Boolean bool) {
        SignIn.DefaultImpls.signInWithFacebook(this, token, firstName, lastName, email, z, z2, str, str2, bool);
    }

    @Override
    public void signInWithGoogle(final GoogleSignInAccount account, final boolean z, final String str, final String str2, final Boolean bool) {
        SignIn.DefaultImpls.signInWithGoogle(this, account, z, str, str2, bool);
    }

    @Override
    public void trackFlow(String flow, Object obj, int i, String str, boolean z, String str2, String str3) {
        SignIn.DefaultImpls.trackFlow(this, flow, obj, i, str, z, str2, str3);
    }

    @Override
    public void onGoogleSignIn(GoogleSignInAccount googleAccount) {
        SignIn.DefaultImpls.onGoogleSignIn(this, googleAccount);
    }

    @Override
    public void setOnboarding(boolean z) {
        this.loginInProgress = z;
    }

    @Override
    public void reportError(String message, boolean z) {
        SignIn.DefaultImpls.reportError(this, message, z);
    }

    @Override
    public boolean isActivityLaunched() {
        return this.launchingExternal;
    }

    @Override
    public boolean tryPopCurrentScreen() {
        // Short-circuits: the sign-in logic is asked to pop a screen only when the superclass did
        // not.
        return super.tryPopCurrentScreen() || SignIn.DefaultImpls.tryPopCurrentScreen(this);
    }

    @Override
    public TextView getFacebookButton() {
        View findViewById = findViewById(R.id.bLoginFacebook);
        // Yields null rather than throwing a ClassCastException when the layout has no
        // bLoginFacebook view or that view is not a TextView.
        return (TextView) (findViewById instanceof TextView ? findViewById : null);
    }

    @Override
    public void onAccountSaved(String email, boolean z) {
        SignIn.DefaultImpls.onAccountSaved(this, email, z);
        // Finishing goes through the override below, so the session is also cleared if a result is
        // awaited and nothing was launched.
        finish();
    }

    @Override
    public void setGoogleAuthentication(GoogleAuthentication googleAuthentication) {
        this.googleAuthentication = googleAuthentication;
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        SignIn.DefaultImpls.onRestoreState(this, bundle);
    }

    @Override
    public void showError(String flow, String reason, String str3, boolean z, String str4, String title, String str6, Throwable th, kotlin.jvm.functions.Function0<Unit> function0) {
        SignIn.DefaultImpls.showError(this, flow, reason, str3, z, str4, title, str6, th, function0);
    }

    @Override
    public void showSignInLoading(boolean z) {
        SignIn.DefaultImpls.showSignInLoading(this, z);
    }

    @Override
    public View getGoogleButton() {
        View findViewById = findViewById(R.id.bLoginGoogle);
        // Any non-null view passes this check, so the result is null only when the layout has no
        // bLoginGoogle, which is what hasGoogleButton tests.
        return findViewById instanceof View ? findViewById : null;
    }

    @Override
    public boolean hasGoogleButton() {
        return getGoogleButton() != null;
    }

    @Override
    public void setRegistering(boolean z) {
        this.signOutPending = z;
    }

    @Override
    public boolean isToolbarEnabled() {
        return SignIn.DefaultImpls.isToolbarEnabled(this);
    }

    @Override
    public boolean shouldShowLogin() {
        // Routed through the public shouldRequireSignIn, so a subclass can change both answers by
        // overriding that one method.
        return shouldRequireSignIn();
    }

    @Override
    public void showFacebookSignIn(String accessToken, boolean z) {
        SignIn.DefaultImpls.showFacebookSignIn(this, accessToken, z);
    }

    @Override
    public boolean isRegistering() {
        return this.signOutPending;
    }

    @Override
    public boolean isLandingScreen() {
        // Every sign-in activity reports itself as a landing screen.
        return true;
    }

    @Override
    public void finish() {
        // Example: with finishRequested true and launchingExternal false (nothing started since
        // onStart), clearSession(true) runs before closing; if startActivity was called after
        // onStart, launchingExternal is true and the session is kept.
        if (this.finishRequested && !this.launchingExternal) {
            SignIn.DefaultImpls.clearSession(this, true);
        }
        super.finish();
    }

    @Override
    public boolean isOnboarding() {
        return this.loginInProgress;
    }

    @Override
    public boolean isAwaitingResult() {
        return this.finishRequested;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Exceptions from the superclass result handling are logged and swallowed, so the sign-in
        // result handling below still runs.
        try {
            super.onActivityResult(requestCode, resultCode, data);
        } catch (Throwable th) {
            Logger2.log(6, th);
        }
        SignIn.DefaultImpls.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after the base setup, so the helper works on an activity whose base creation has
        // finished.
        SignIn.DefaultImpls.onCreate(this, bundle);
    }

    @Override
    public void onDestroy() {
        // The Facebook callbacks are unregistered only when the layout has a Google button; in
        // that case fbCallbacks must have been set, or the getter throws.
        if (hasGoogleButton()) {
            FacebookKt.unregisterFbCallback(getFacebookCallbacks());
        }
        super.onDestroy();
    }

    @Override
    public void onEventMainThread(Event event) {
        SignIn.DefaultImpls.onEventMainThread(this, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returning to the front means any activity launched earlier has given control back, so
        // both flags start over as false.
        this.pendingResult = false;
        this.launchingExternal = false;
    }

    @Override
    public void onStop() {
        // Sign-in cleanup runs before the superclass stops the activity.
        SignIn.DefaultImpls.onStop(this);
        super.onStop();
    }

    @Override
    public View getProgressView() {
        View findViewById = findViewById(R.id.progressMain);
        return findViewById instanceof View ? findViewById : null;
    }

    // Does nothing here
    @Override
    public void onLoginCancelled(boolean z) {
    }

    @Override
    public CallbackManager getFacebookCallbacks() {
        CallbackManager callbackManager = this.fbCallbacks;
        if (callbackManager != null) {
            return callbackManager;
        }
        // Property was never initialized
        kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("fbCallbacks");
        throw null;
    }

    @Override
    public ToolbarActivity getToolbarActivity() {
        return this;
    }

    @Override
    public void startActivity(Intent intent) {
        // Marks the launch so finish does not clear the session while another activity is in
        // front.
        setActivityLaunched(true);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // A request code of -1 starts the activity without asking for a result, so
        // onLoginCancelled(false) is called only for real result requests; here that call does
        // nothing unless a subclass overrides it.
        if (requestCode != -1) {
            onLoginCancelled(false);
        }
        setActivityLaunched(true);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void showAlert(String title, String message) {
        SignIn.DefaultImpls.showAlert(this, title, message);
    }

    @Override
    public void signInWithFacebookToken(AccessToken token, String firstName, String lastName, String email, boolean z) {
        SignIn.DefaultImpls.signInWithFacebookToken(this, token, firstName, lastName, email, z);
    }

    @Override
    public void setFacebookCallbacks(CallbackManager mcallbacks) {
        this.fbCallbacks = mcallbacks;
    }

    @Override
    public void setSignInInProgress(boolean z) {
        this.pendingResult = z;
    }

    @Override
    public void clearSession(boolean z) {
        SignIn.DefaultImpls.clearSession(this, z);
    }

    @Override
    public boolean isSignInInProgress() {
        return this.pendingResult;
    }

    @Override
    public void startActivityFromChild(final Activity child, final Intent intent, final int requestCode, final Bundle bundle) {
        // Same launch marking as startActivity, for starts made on behalf of a child activity.
        setActivityLaunched(true);
        super.startActivityFromChild(child, intent, requestCode, bundle);
    }

    @Override
    public void startActivityFromFragment(final Fragment fragment, final Intent intent, final int requestCode, final Bundle bundle) {
        // Same launch marking, for starts made on behalf of a fragment.
        setActivityLaunched(true);
        super.startActivityFromFragment(fragment, intent, requestCode, bundle);
    }

    /**
     * Public and non-final, so subclasses can change whether sign-in is required; shouldShowLogin
     * returns the same value.
     */
    public boolean shouldRequireSignIn() {
        return SignIn.DefaultImpls.shouldRequireSignIn(this);
    }

    @Override
    public void signUpWithEmail(String emailWithSuffix, String password, String firstName, String lastName, String str, String str2, String str3, String str4, String str5, String str6, Boolean bool, Function1<? super RequestBody, Unit> callback) {
        SignIn.DefaultImpls.signUpWithEmail(this, emailWithSuffix, password, firstName, lastName, str, str2, str3, str4, str5, str6, bool, callback);
    }

    @Override
    @SuppressLint({"RestrictedApi"})
    public void startActivityForResult(Intent intent, int requestCode, Bundle bundle) {
        // Same rule as the two-argument overload: only request codes other than -1 call
        // onLoginCancelled, and the launch is marked in every case.
        if (requestCode != -1) {
            onLoginCancelled(false);
        }
        setActivityLaunched(true);
        super.startActivityForResult(intent, requestCode, bundle);
    }
}
