/*
 * Base for dialog fragments that builds one of three dialog kinds: the superclass dialog, an
 * AppCompat alert that wraps an inflated layout, or a material bottom sheet. Layout inflation
 * falls back to a fallback layout on failure, and each lifecycle step is reported to
 * Config.fragmentListener when one is set. onCreateDialog picks the kind through createDialog,
 * onCreateView inflates content for non-alert kinds, and onActivityCreated runs setUpContent
 * unless the fallback was used. onShow styles alert fonts or adjusts the window's translucent
 * navigation flag for sheets, then calls onAlertShown or onSheetShown. If the fragment is no
 * longer active, onShow dismisses it with skipDismissCallback set, so onDismiss skips its
 * callbacks once; navFlagCleared links the flag clearing in onShow and onResume to its restoring
 * in onDismiss and onPause.
 */
package com.dorderio.core.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Config;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.ToolbarActivityAccessorsKt;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import androidx.appcompat.R;
import androidx.appcompat.R;
import androidx.appcompat.R;
import androidx.appcompat.R;
import resources.ResourcesKt;
import f0.FragmentUtils;
import fonts.TypefaceStyles;
import logging.Logger2;

import java.lang.ref.WeakReference;

import kotlin.NoWhenBranchMatchedException;

abstract public class DialogScreenFragment extends BottomSheetDialogFragment
        implements DialogInterface.OnClickListener, DialogInterface.OnShowListener, DialogScreenOptions {

    /** The activity this dialog is attached to, while it is */
    public final FragmentActivity getLifecycleActivity() { return getActivity(); }

    /**
     * Implemented by the host context; onAttachContext picks it up when the context implements it,
     * and onDismiss passes it getDialogTag() and the dismissed dialog.
     */
    public interface DismissCallback {
        void onDialogDismissed(String tag, DialogInterface d);
    }

    /**
     * Chooses what createDialog builds: NATIVE uses the superclass dialog, ALERT an AppCompat
     * AlertDialog holding the inflated layout, SHEET a BottomSheetDialog from sheetFactory.
     */
    public enum Type { NATIVE, ALERT, SHEET }

    /**
     * Uses the simple class name when getTitle() returns null; the result is the tag handed to
     * DismissCallback and, with " Dialog" appended, the name reported to the activity listener in
     * onResume.
     */
    public String getDialogTag() { final String title = getTitle(); return title != null ? title : getClass().getSimpleName(); }

    /**
     * onCreateDialog prefers this title, then getDialogTitleRes when it is nonzero, otherwise
     * leaves the title unset.
     */
    public CharSequence getDialogTitle() { return null; }

    @StringRes
    public int getDialogTitleRes() { return 0; }

    /**
     * A resource of 0, or one that fails to inflate, makes inflateLayout log the failure and use
     * the fallback layout.
     */
    @LayoutRes public int getLayoutResource() { return getLayoutId(); }

    public static final BottomSheetFactory sheetFactory = new BottomSheetFactory();

    /**
     * Whenever the sheet reaches STATE_EXPANDED, replaces its background with a
     * MaterialShapeDrawable built from the custom bottom sheet shape overlay, copying fill, tint,
     * elevation and stroke from the old background when that is also a MaterialShapeDrawable.
     */
    public static final class BottomSheetBackgroundCallback extends BottomSheetBehavior.BottomSheetCallback {

        /**
         * Held weakly, so the callback registered on the sheet's behavior does not keep the dialog
         * reachable by itself.
         */
        public final WeakReference<BottomSheetDialog> dialogRef;
        /**
         * Caches the built drawable so later expansions reuse it; a new one is built when this is
         * null or has been collected.
         */
        public WeakReference<Drawable> backgroundRef;

        public BottomSheetBackgroundCallback(BottomSheetDialog dialog) {
            dialogRef = new WeakReference<>(dialog);
        }

        public final void applyBackground(View bottomSheet, int newState) {
            // Any other state, for example STATE_COLLAPSED, leaves the background untouched, as
            // does a null sheet view.
            if (bottomSheet != null && newState == BottomSheetBehavior.STATE_EXPANDED) {
                Drawable d = backgroundRef != null ? backgroundRef.get() : null;

                if (d == null) {
                    MaterialShapeDrawable b = new MaterialShapeDrawable(
                            ShapeAppearanceModel.builder(
                                    bottomSheet.getContext(),
                                    0,
                                    R.style.ShapeAppearanceOverlay_MaterialComponents_BottomSheet_Custom
                            ).build()
                    );

                    d = b;

                    b.initializeElevationOverlay(bottomSheet.getContext());

                    final Drawable oldB = bottomSheet.getBackground();
                    final MaterialShapeDrawable oldD = oldB instanceof MaterialShapeDrawable ? (MaterialShapeDrawable) oldB : null;

                    // Copying these keeps the sheet's existing colors and elevation while only the
                    // shape changes.
                    if (oldD != null) {
                        b.setFillColor(oldD.getFillColor());
                        b.setTintList(oldD.getTintList());
                        b.setElevation(oldD.getElevation());
                        b.setStrokeWidth(oldD.getStrokeWidth());
                        b.setStrokeColor(oldD.getStrokeColor());
                    }

                    backgroundRef = new WeakReference<>(d);
                }

                // Set on every expansion, including when the cached drawable is reused.
                bottomSheet.setBackground(d);
            }
        }

        @Override
        public void onStateChanged(View bottomSheet, int newState) {
            applyBackground(bottomSheet, newState);
        }

        @Override
        public void onSlide(View bottomSheet, float slideOffset) {
        }

    }

    public static final class BottomSheetFactory {

        private BottomSheetFactory() { }

        /**
         * Registers the background callback, asks for the expanded state, turns on dismiss
         * animation, and wraps the given listener. onStateChanged only fires on changes, so the
         * wrapped show listener applies the background for the state the sheet already has before
         * forwarding to the listener.
         */
        public final BottomSheetDialog createSheet(Activity a, final DialogInterface.OnShowListener listener) {
            final BottomSheetDialog d = new BottomSheetDialog(a);
            final BottomSheetBackgroundCallback backgroundCallback = new BottomSheetBackgroundCallback(d);
            d.getBehavior().addBottomSheetCallback(backgroundCallback);
            d.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
            d.setDismissWithAnimation(true);

            d.setOnShowListener(di -> {
                // Apply the background for the state the sheet opens in
                final BottomSheetDialog dd = backgroundCallback.dialogRef.get();
                final View bs = dd != null ? dd.findViewById(R.id.design_bottom_sheet) : null;

                final BottomSheetDialog dd2 = backgroundCallback.dialogRef.get();
                final BottomSheetBehavior<FrameLayout> behavior = dd2 != null ? dd2.getBehavior() : null;
                // A missing dialog or behavior gives state 0, which is not STATE_EXPANDED, so
                // applyBackground then leaves the view alone.
                final int state = behavior != null ? behavior.getState() : 0;

                backgroundCallback.applyBackground(bs, state);

                if (listener != null)
                    listener.onShow(di);
            });

            return d;
        }

    }

    /**
     * Set by inflateLayout when the real layout fails; onActivityCreated then skips setUpContent,
     * so subclass setup never runs against the fallback layout.
     */
    public boolean fallbackLayoutUsed = false;
    /**
     * Read from a resource in onCreate; together with forcePortrait it decides
     * requestedOrientation.
     */
    public boolean isTablet;
    public final Type dialogType = Type.ALERT;
    /**
     * Returns getType() when it is not null; otherwise it returns the ALERT default held in
     * dialogType.
     */
    public Type getDialogType() { final Type type = getType(); return type != null ? type : dialogType; }

    /**
     * Set in onAttachContext and cleared in onDetach, so it is only invoked while the fragment is
     * attached.
     */
    public DismissCallback dismissCallback;

    /**
     * One-shot flag: onShow sets it before dismissing an inactive fragment, onDismiss resets it
     * and skips its callbacks, and onResume skips the navigation bar handling while it is set.
     */
    public boolean skipDismissCallback = false;

    /**
     * Looks up progressMain through getView(), which is contentView when set; does nothing if the
     * view is absent.
     */
    public final void setProgressVisibility(final int progressVisibility) {
        final View root = getView();
        final View v = root != null ? root.findViewById(R.id.progressMain) : null;

        if (v != null)
            HelpersKt.setVisibility(v, progressVisibility);
    }

    /**
     * Called from onCreateDialog. ALERT inflates with a null parent because the builder holds the
     * view, then lets configureBuilder add buttons or text before create().
     */
    public Dialog createDialog(Bundle savedInstanceState) {
        switch (getDialogType()) {
            case NATIVE:
                return super.onCreateDialog(savedInstanceState);
            case ALERT:
                final AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
                final LayoutInflater inflater = requireActivity().getLayoutInflater();
                final View v = inflateLayout(inflater, null);
                b.setView(v);
                configureBuilder(b);
                return b.create();
            case SHEET:
                final BottomSheetDialog sheet = sheetFactory.createSheet(requireActivity(), this);
                // A sheet that can't be dragged can't be swiped away either.
                sheet.getBehavior().setHideable(isDraggable());
                return sheet;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Inflates the layout without attaching it. On any Throwable it logs the resource name, or
     * "Layout 0" when the id is 0, marks fallbackLayoutUsed and inflates fragment_fallback
     * instead. In both paths non-NATIVE dialogs store the view in contentView, and a ViewGroup is
     * passed to HelpersKt.setUpViews with this fragment.
     */
    public final View inflateLayout(LayoutInflater inflater, ViewGroup parent) {
        final int resId = getLayoutResource();

        try {
            final View v = inflater.inflate(resId, parent, false);

            if (getDialogType() != Type.NATIVE) {
                contentView = v;
            }

            final ViewGroup vg = v instanceof ViewGroup ? (ViewGroup) v : null;

            if (vg != null)
                HelpersKt.setUpViews(vg, this);

            return v;
        } catch (Throwable t) {
            // The name is looked up only for a nonzero id, because resource id 0 has no name to
            // find.
            Logger2.logException(new Exception((resId != 0 ? "Error inflating layout " + getResources().getResourceName(resId) : "Layout 0") + " for fragment " + FragmentUtils.getName(this), t));

            fallbackLayoutUsed = true;

            // This inflate is outside the try, so an error here reaches the caller.
            final View v = inflater.inflate(R.layout.fragment_fallback, parent, false);

            if (getDialogType() != Type.NATIVE) {
                contentView = v;
            }

            final ViewGroup vg = v instanceof ViewGroup ? (ViewGroup) v : null;

            if (vg != null)
                HelpersKt.setUpViews(vg, this);

            return v;
        }
    }

    /**
     * ALERT only: runs after the inflated view is set on the builder and before create().
     */
    public void configureBuilder(AlertDialog.Builder db) { }

    /**
     * Errors from the superclass dismiss are logged at level 6 instead of propagating to the
     * caller.
     */
    @Override public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable t) {
            Logger2.log(6, t);
        }
    }

    @Override public void dismissAllowingStateLoss() {
        try {
            super.dismissAllowingStateLoss();
        } catch (Throwable t) {
            Logger2.log(6, t);
        }
    }

    public View contentView;

    /**
     * ALERT and SHEET inflation fills contentView, so setProgressVisibility and findCachedView
     * reach the dialog's content even when the fragment's own view is null or differs.
     */
    @Override public View getView() {
        return contentView != null ? contentView : super.getView();
    }

    /**
     * Notifies the pre-attach listener, then takes dismissCallback from the context.
     * onAttach(Context) passes a context wrapped by ResourcesKt.wrapContext, and below API 23
     * onAttach(Activity) passes the raw activity.
     */
    @CallSuper
    public void onAttachContext(Context context) {
        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentPreAttached(this, context);

        // Reset to null when the context does not implement DismissCallback, so a previous host is
        // not kept.
        dismissCallback = context instanceof DismissCallback ? (DismissCallback) context : null;
    }

    @Override public void onClick(DialogInterface dialog, int which) { }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentActivityCreated(this, savedInstanceState);

        if (!fallbackLayoutUsed)
            setUpContent(savedInstanceState);
    }

    /**
     * The default runs the no-view onCreateView hook before onViewCreated; an override replaces
     * both calls.
     */
    public void setUpContent(Bundle savedInstanceState) { onCreateView(savedInstanceState); onViewCreated(savedInstanceState); }

    /** Sets the content's views up once the layout is inflated (the default {@link #setUpContent}) */
    public void onCreateView(Bundle savedInstanceState) { }

    /** Runs after {@link #onCreateView(Bundle)}, once the content's views are set up */
    public void onViewCreated(Bundle savedInstanceState) { }

    @Override @TargetApi(Build.VERSION_CODES.M)
    public final void onAttach(Context context) {
        super.onAttach(context);
        onAttachContext(ResourcesKt.wrapContext(context));
    }

    /**
     * Below API 23 this also passes the activity to onAttachContext; at 23 and above only the
     * Context overload does.
     */
    @Override public final void onAttach(Activity a) {
        super.onAttach(a);

        if (Build.VERSION.SDK_INT < 23)
            onAttachContext(a);
    }

    /**
     * Portrait when on a phone with forcePortrait set, otherwise the configuration's orientation;
     * for example a phone forced to portrait and turned to landscape still gets
     * ORIENTATION_PORTRAIT.
     */
    public int requestedOrientation;
    public boolean forcePortrait;

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestedOrientation = isTablet || !forcePortrait ? newConfig.orientation : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Set in onCreate and again in onCreateView; onResume handles the navigation bar only when
     * this is true.
     */
    public boolean hasSavedState = false;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentCreated(this);

        isTablet = ResourcesKt.getBool(R.bool.is_tablet);
        hasSavedState = savedInstanceState != null;
        forcePortrait = ResourcesKt.getBool(R.bool.force_portrait_on_phone);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog d = createDialog(savedInstanceState);

        final CharSequence t = getDialogTitle();
        if (t != null) {
            d.setTitle(t);
        } else {
            final int tr = getDialogTitleRes();
            if (tr != 0)
                d.setTitle(tr);
            else if (getDialogType() == Type.NATIVE)
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Sheets are skipped because sheetFactory already installed a show listener that forwards
        // to this; setting one again would replace that wrapper and lose its background step.
        if (getDialogType() != Type.SHEET)
            d.setOnShowListener(this);

        return d;
    }

    /**
     * Refreshes the activity's resources, recomputes hasSavedState and requestedOrientation, then
     * supplies the fragment view.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentCreateView(this);

        final FragmentActivity a = getLifecycleActivity();
        if (a != null)
            ResourcesKt.updateResources(a);

        hasSavedState = savedInstanceState != null;
        // The toolbar activity is asked only when the resource flag has not already forced
        // portrait.
        if (!forcePortrait) {
            final ToolbarActivity ta = ToolbarActivityAccessorsKt.toolbarActivityOf(this);
            forcePortrait = ta != null && ta.isForcePortraitOnPhone();
        }
        requestedOrientation = isTablet || !forcePortrait ? ResourcesKt.getConfiguration(this).orientation : Configuration.ORIENTATION_PORTRAIT;

        // ALERT takes the superclass view, because its layout already sits in the AlertDialog
        // built by createDialog; NATIVE and SHEET inflate here under the container.
        return getDialogType() == Type.ALERT ? super.onCreateView(inflater, container, savedInstanceState) : inflateLayout(inflater, container);
    }

    @Override public void onDestroy() {
        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentDestroyed(this);

        super.onDestroy();
    }

    @Override public void onDestroyView() {
        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentViewDestroyed(this);

        super.onDestroyView();

        // Cached views are forgotten after the superclass tears the view down, then the subclass
        // cleanup hook runs.
        clearViewCache();
        onDestroyViewCleanup();
    }

    public void onDestroyViewCleanup() { }

    /** The view {@code id} of this dialog's content, or null; subclasses may keep the views they looked up. */
    public View findCachedView(final int id) {
        final View content = getView();
        return content != null ? content.findViewById(id) : null;
    }

    /** Forgets the views kept by {@link #findCachedView}; runs when the dialog's view goes. */
    public void clearViewCache() { }

    /** The empty list's action was tapped (its button); subclasses act on it. */
    public void onEmptyAction() { }

    @Override public void onDetach() {
        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentDetached(this);

        // Dropped so no callback to the old host fires after detach.
        dismissCallback = null;
        super.onDetach();
    }

    public void onDialogDismissed() { }

    /**
     * True while this fragment has cleared FLAG_TRANSLUCENT_NAVIGATION on the activity window;
     * onDismiss and onPause add the flag back and reset this.
     */
    public boolean navFlagCleared = false;

    /**
     * Unless it is the self-dismiss from onShow, runs the subclass hook, restores the navigation
     * flag and notifies the host. The superclass call is in its own try, logged at level 5, so it
     * still runs when the callbacks throw.
     */
    @Override public void onDismiss(DialogInterface dialog) {
        try {
            if (skipDismissCallback) {
                skipDismissCallback = false;
            } else {
                onDialogDismissed();

                if (navFlagCleared) {
                    navFlagCleared = false;
                    final Activity a = getLifecycleActivity();
                    final Window w = a != null ? a.getWindow() : null;
                    if (w != null)
                        w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                }

                // Read once into a local so the null check and the call use the same reference.
                final DismissCallback c = dismissCallback;

                if (c != null)
                    c.onDialogDismissed(getDialogTag(), dialog);
            }
        } catch (Throwable t) {
            Logger2.log(6, t);
        }

        try {
            super.onDismiss(dialog);
        } catch (Throwable t) {
            Logger2.log(5, t);
        }
    }

    /**
     * The navigation flag is restored before pausing, so a resume can clear it again.
     */
    @Override public void onPause() {
        if (navFlagCleared) {
            navFlagCleared = false;
            final Activity a = getLifecycleActivity();
            final Window w = a != null ? a.getWindow() : null;
            if (w != null)
                w.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentPaused(this);

        super.onPause();
    }

    @Override public void onResume() {
        super.onResume();

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentResumed(this);

        final Config.ActivityEventListener le = Config.activityListener;
        if (le != null)
            le.onActivityOpened(getDialogTag() + " Dialog", getLifecycleActivity());

        // Needs all of these: no self-dismiss pending, a restore from saved state, API 23 or
        // higher, the subclass opting in, a BottomSheetDialog, and a window that has translucent
        // navigation.
        if (!skipDismissCallback && hasSavedState && Build.VERSION.SDK_INT >= 23 &&
                shouldHandleNavBar() && (getDialog() instanceof BottomSheetDialog) &&
                ResourcesKt.hasTranslucentNavigation(this)) {
            // Leave the navigation bar alone in immersive mode
            final Activity a = getLifecycleActivity();
            final Window w = a != null ? a.getWindow() : null;
            final View v = w != null ? w.getDecorView() : null;
            final int flags = v != null ? v.getSystemUiVisibility() : 0;

            // Parsed as v == null || (not IMMERSIVE && not IMMERSIVE_STICKY); for example flags
            // holding IMMERSIVE_STICKY fail the check and the flag stays set.
            if (v == null || (flags & View.SYSTEM_UI_FLAG_IMMERSIVE) == 0x0 &&
                    (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0x0) {
                navFlagCleared = true;
                final Activity ww = getLifecycleActivity();
                final Window www = ww != null ? ww.getWindow() : null;
                if (www != null)
                    www.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentSaveInstanceState(this, outState);
    }

    /**
     * Called from onShow for every dialog that is not an AppCompat AlertDialog, once the fragment
     * is found to be active.
     */
    public void onSheetShown(Dialog d) { }

    public void onAlertShown(AlertDialog d) { }

    /**
     * Returning false stops onShow and onResume from clearing the window's translucent navigation
     * flag.
     */
    public boolean shouldHandleNavBar() { return true; }

    /** Whether the sheet fills the screen's height when it shows, rather than wrapping its content */
    public boolean isFullHeight() { return false; }

    /** Shows the dialog's progress view ({@link #setProgressVisibility}) */
    public void showProgress() { setProgressVisibility(View.VISIBLE); }

    /** Hides the dialog's progress view ({@link #setProgressVisibility}) */
    public void hideProgress() { setProgressVisibility(View.GONE); }

    /**
     * For full-height sheets, stretches the sheet view and expands it first. While the fragment is
     * active, with a dialog and an activity, it styles alert fonts or adjusts the navigation flag
     * for sheets, then calls the matching hook; otherwise it dismisses itself.
     */
    @Override public void onShow(DialogInterface d) {
        if (isFullHeight() && d instanceof BottomSheetDialog) {
            // The sheet takes the whole height and opens expanded, with no collapsed state between.
            final View sheet = ((BottomSheetDialog) d).findViewById(R.id.design_bottom_sheet);
            if (sheet != null) {
                final ViewGroup.LayoutParams params = sheet.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                sheet.setLayoutParams(params);
            }
            final BottomSheetDialog sheetDialog = (BottomSheetDialog) d;
            sheetDialog.getBehavior().setSkipCollapsed(true);
            sheetDialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        try {
            if (FragmentUtils.isActive(this)) {
                final ToolbarActivity ta = ToolbarActivityAccessorsKt.toolbarActivityOf(this);

                // Parsed as (toolbar activity resumed || activity present) && d != null; for
                // example with no toolbar activity but a live activity the dialog is still
                // handled.
                if ((ta != null && ta.resumed || getLifecycleActivity() != null) && d != null) {
                    if (d instanceof AlertDialog) {
                        final AlertDialog ad = (AlertDialog) d;

                        // AppCompat alerts name their title view R.id.alertTitle, while the
                        // platform dialog below uses android.R.id.title.
                        if (TypefaceStyles.titleFont != 0) {
                            final View v = ad.findViewById(R.id.alertTitle);
                            final TextView t = v instanceof TextView ? (TextView) v : null;
                            if (t != null)
                                TypefaceStyles.setFont(TypefaceStyles.INSTANCE, t, TypefaceStyles.titleFont, null, 4);
                        }

                        {
                            final View v = ad.findViewById(android.R.id.message);
                            final TextView t = v instanceof TextView ? (TextView) v : null;
                            TypefaceStyles.INSTANCE.setMessageFont(t);
                        }

                        TypefaceStyles.INSTANCE.setButtonFont(ad.getButton(DialogInterface.BUTTON_POSITIVE));
                        TypefaceStyles.INSTANCE.setButtonFont(ad.getButton(DialogInterface.BUTTON_NEUTRAL));
                        TypefaceStyles.INSTANCE.setButtonFont(ad.getButton(DialogInterface.BUTTON_NEGATIVE));

                        // AppCompat alerts return here; the platform AlertDialog and other kinds
                        // continue to onSheetShown below.
                        onAlertShown((AlertDialog) d);
                        return;
                    } else if (d instanceof android.app.AlertDialog) {
                        final android.app.AlertDialog ad = (android.app.AlertDialog) d;

                        if (TypefaceStyles.titleFont != 0) {
                            final View v = ad.findViewById(android.R.id.title);
                            final TextView t = v instanceof TextView ? (TextView) v : null;
                            if (t != null)
                                TypefaceStyles.setFont(TypefaceStyles.INSTANCE, t, TypefaceStyles.titleFont, null, 4);
                        }

                        {
                            final View v = ad.findViewById(android.R.id.message);
                            final TextView t = v instanceof TextView ? (TextView) v : null;
                            TypefaceStyles.INSTANCE.setMessageFont(t);
                        }

                        TypefaceStyles.INSTANCE.setButtonFont(ad.getButton(DialogInterface.BUTTON_POSITIVE));
                        TypefaceStyles.INSTANCE.setButtonFont(ad.getButton(DialogInterface.BUTTON_NEUTRAL));
                        TypefaceStyles.INSTANCE.setButtonFont(ad.getButton(DialogInterface.BUTTON_NEGATIVE));
                    } else if (Build.VERSION.SDK_INT >= 23 && d instanceof BottomSheetDialog) {
                        if (shouldHandleNavBar() && ResourcesKt.hasTranslucentNavigation(this)) {
                            // Leave the navigation bar alone in immersive mode
                            final Activity a = getLifecycleActivity();
                            final Window w = a != null ? a.getWindow() : null;
                            final View v = w != null ? w.getDecorView() : null;
                            final int flags = v != null ? v.getSystemUiVisibility() : 0;

                            // Both outcomes end in onSheetShown: the non-immersive path clears the
                            // flag and falls through, the immersive path calls it and returns.
                            if (v == null || (flags & View.SYSTEM_UI_FLAG_IMMERSIVE) == 0x0 &&
                                    (flags & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) == 0x0) {
                                navFlagCleared = true;
                                final Activity ww = getLifecycleActivity();
                                final Window www = ww != null ? ww.getWindow() : null;
                                if (www != null)
                                    www.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                            } else {
                                onSheetShown((Dialog) d);
                                return;
                            }
                        }
                    }

                    onSheetShown((Dialog) d);
                    return;
                }
            }

            // Reached when the fragment is inactive, no activity is usable, or d is null; the flag
            // makes the following onDismiss skip its callbacks.
            skipDismissCallback = true;

            try {
                dismissAllowingStateLoss();
            } catch (Throwable t) {
                Logger2.log(5, t);
            }
        } catch (Throwable t) {
            Logger2.log(6, t);
        }
    }

    @Override public void onStart() {
        super.onStart();

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentStarted(this);
    }

    @Override public void onStop() {
        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentStopped(this);

        super.onStop();
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentViewCreated(this, savedInstanceState);
    }

    @Override public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        final Config.FragmentLifecycleListener l = Config.fragmentListener;
        if (l != null)
            l.onFragmentViewStateRestored(this, savedInstanceState);
    }

    /**
     * Each startActivity overload does nothing while FragmentUtils.isActive reports the fragment
     * inactive, so such launches are dropped without error.
     */
    @Override public void startActivity(Intent intent) {
        if (FragmentUtils.isActive(this))
            super.startActivity(intent);
    }

    @Override public void startActivityForResult(Intent intent, int requestCode) {
        if (FragmentUtils.isActive(this))
            super.startActivityForResult(intent, requestCode);
    }

    @Override public void startActivity(Intent intent, Bundle options) {
        if (FragmentUtils.isActive(this))
            super.startActivity(intent, options);
    }

    @Override public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        if (FragmentUtils.isActive(this))
            super.startActivityForResult(intent, requestCode, options);
    }

}
