/*
 * Dialog listing two font sources, Google Fonts and file upload, taken from the FontSource enum.
 * onItemClick opens a Google font picker dialog or GoogleFontsActivity, depending on whether the
 * brand kit context has a brand kit. It sends an upload through upgrade, login and storage
 * permission checks before opening a file picker. Permission and file results return through
 * onRequestPermissionsResult and onActivityResult. onCreate reads the brand kit context from the
 * arguments, and both Google paths pass it on.
 */
package com.dorderio.app.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.fragment.app.FragmentActivity;

import config.AppInfo;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.activity.GoogleFontsActivity;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.TestKey;
import com.dorderio.app.utilities.test.fontPicker;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.fragment.FileSourceDialog;
import com.dorderio.core.fragment.FileSourceItem;
import com.dorderio.core.util.PermissionsKt;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.flyers.R;

import extensions.FragmentArgs;

import f0.FragmentUtils;

import intents.ActivityStarter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.Pair;


import resources.ResourcesKt;

public final class FontSources extends FileSourceDialog<FontSources.FontSource> {

  public enum FontSource implements FileSourceItem {

    /**
     * Each constant takes its content description from a test key's getKey, plus a flow string and
     * icon and title resource ids.
     */
    GOOGLE(fontPicker.button.addGoogleFont.INSTANCE, "google", R.drawable.source_google, R.string.add_google_font),
    UPLOAD(fontPicker.button.uploadFont.INSTANCE, "cc", R.drawable.ic_file_upload_24dp, R.string.upload_true_font_file);

    private Drawable icon;
    private String title;
    private final String flow;
    @DrawableRes
    private final int iconId;
    @StringRes
    private final int titleId;
    private final String contentDescription;

    FontSource(TestKey key, String flow, @DrawableRes int iconId, @StringRes int titleId) {
      this.flow = flow;
      this.iconId = iconId;
      this.titleId = titleId;
      contentDescription = key.getKey();
    }

    @Override
    public Integer getIconId() {
      return iconId;
    }

    @Override
    public Integer getTitleId() {
      return titleId;
    }

    @Override
    public String getContentDescription() {
      return contentDescription;
    }

    @Override
    public Drawable getIcon() {
      return icon;
    }

    @Override
    public String getTitle() {
      return title;
    }
  }

  @Override
  public String getTitle() {
    return "Font Sources";
  }

  @Override
  public List<FontSource> getInitialItems() {
    // Arrays.asList is fixed-size, so wrapping it gives the dialog a growable list in enum order:
    // GOOGLE, then UPLOAD.
    return new ArrayList<>(Arrays.asList(FontSource.values()));
  }

  public BrandKitContext brandKitContext = BrandKitContext.Companion.getDefault();

  @Override
  public int getDialogTitleRes() {
    return R.string.font;
  }

  @Override
  public int getDefaultIconTint() {
    return R.color.iconActive;
  }

  @Override
  public int getIconTint(int position, FileSourceItem item) {
    // Only the Google item gets 0; every other item gets the iconActive attribute.
    return item == FontSource.GOOGLE ? 0 : R.attr.iconActive;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle arguments = getArguments();
    // The context travels as its ordinal and is mapped back through values(), so an out-of-range
    // ordinal throws ArrayIndexOutOfBoundsException.
    if (arguments != null && arguments.containsKey("argBrandKitContext")) {
      brandKitContext = BrandKitContext.values()[FragmentUtils.getArgs(this).getInt("argBrandKitContext")];
    }
  }

  @Override
  public void onItemClick(View v, int position) {
    FontSource source = items.get(position);
    if (source == FontSource.GOOGLE) {
      // Both branches send the context's ordinal under argBrandKitContext, one as fragment
      // arguments and one as intent extras.
      if (brandKitContext.getHasBrandKit()) {
        ToolbarActivity activity = FragmentUtils.getToolbarActivity(this);
        if (activity != null) {
          DialogScreenFragment fragment = DialogScreen.GOOGLE_FONT_PICKER.create();
          Pair[] pairs = new Pair[] { new Pair<>("argBrandKitContext", brandKitContext.ordinal()) };
          FragmentArgs.withArgs(fragment, pairs);
          ToolbarActivity.showDialog(activity, fragment, false, 2, null);
        }
      } else {
        Pair[] pairs = new Pair[] { new Pair<>("argBrandKitContext", brandKitContext.ordinal()) };
        FragmentActivity lifecycleActivity = getLifecycleActivity();
        startActivity(lifecycleActivity != null
            ? ActivityStarter.createIntent(lifecycleActivity, GoogleFontsActivity.class, pairs)
            : null);
      }

      // Either Google branch closes the dialog, even when no toolbar activity was found.
      dismiss();
    } else if (!brandKitContext.getHasBrandKit() && !UsageKt.getHasProOrGuest()) {
      UtilsKt.upgradeToDefault(getLifecycleActivity(), "Upload font file", false, false, 6);
      dismiss();
    } else if (!UsageKt.isLoggedIn()) {
      UtilsKt.showLoginDialog(this, null, null, 3);
    } else if (PermissionsKt.isFragmentPermissionGranted(this, 5002, Manifest.permission.READ_EXTERNAL_STORAGE)) {
      UtilsKt.pickFontFile(this);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // A reported denial shows a toast naming the app; otherwise the picker opens only for a
    // non-empty results array.
    if (requestCode == 5002) {
      if (PermissionsKt.anyDenied(grantResults))
        ToasterKt.showFragmentToast(this, ResourcesKt.formatString(R.string.s_needs_access_to_your_external_storage_for_you_to_upload_a_font, AppInfo.INSTANCE.getAppName()));
      else if (grantResults.length != 0)
        UtilsKt.pickFontFile(this);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // The keyboard is hidden for any 9003 result. Only RESULT_OK hands the data and this dialog's
    // arguments on and closes the dialog, so a cancel leaves it open.
    if (requestCode == 9003) {
      FragmentUtils.hideKeyboard(this);
      if (resultCode == Activity.RESULT_OK) {
        ToolbarActivity activity = FragmentUtils.getToolbarActivity(this);
        if (activity != null) {
          UtilsKt.handleFontFileResult(activity, data, getArguments());
        }
        dismiss();
      }
    }
  }
}
