/*
 * Hosts template picking around an optional layout format, which is read as JSON from the intent.
 * The format sets the activity title. On a fresh start it also decides which screen fragment to
 * open and what format hint that fragment gets: the full format as JSON, or only a format
 * identifier under argFormatToOpen. Either hint comes from the given format, a restricted template
 * or a project. The activity finishes when request 9200 returns -1 (Activity.RESULT_OK) or when a
 * cmdEditorCloseAndGo event arrives.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;

import resources.ResourcesKt;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.FormatIdsKt;
import com.dorderio.app.fragments.create.SearchHostStateKt;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.Project;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ContainerActivity;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.flyers.R;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.reflect.TypeToken;

import f0.FragmentUtils;

import java.util.Locale;

import com.dorderio.app.model.CachedAccount;
import com.dorderio.app.model.RestrictedTemplate;
import com.dorderio.app.model.TemplateInfo;

public final class PickTemplateActivity extends ContainerActivity {
    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Any other request code or result leaves the activity open.
        if (i == 9200 && i2 == -1) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Null when there are no extras or no parsed format. That null selects the generic title,
        // and the screen falls back to TEMPLATES or CREATE.
        CachedAccount cachedAccount = extras != null ? (CachedAccount) HelpersKt.getJson(extras, "argLayoutFormat", new LayoutFormatToken()) : null;
        if (cachedAccount == null) {
            setTitle(R.string.select_a_template);
        } else if ("logo".equals(SearchHostStateKt.getType(cachedAccount))) {
            setTitle(cachedAccount.getDisplayName().length() > 0 ? cachedAccount.getDisplayName() : cachedAccount.getName());
        } else {
            String language = UsageKt.getUserLocale().getLanguage();
            Locale locale = Locale.ENGLISH;
            // Only English users get the localized "templates" word appended after a space. Other
            // languages show the bare name.
            if (locale.getLanguage().equals(language)) {
                StringBuilder sb = new StringBuilder();
                sb.append(cachedAccount.getDisplayName().length() > 0 ? cachedAccount.getDisplayName() : cachedAccount.getName());
                sb.append(' ');
                sb.append(ResourcesKt.getString(R.string.templates));
                setTitle(sb.toString());
            } else {
                setTitle(cachedAccount.getDisplayName().length() > 0 ? cachedAccount.getDisplayName() : cachedAccount.getName());
            }
        }
        AppBarLayout appBarLayout = this.getAppBarLayout();
        if (appBarLayout != null) {
            ResourcesKt.applyElevation(appBarLayout, false, 1);
        }
        // A saved bundle means the activity is being recreated. Starting a fragment only when
        // there is none avoids adding a second one.
        if (bundle == null) {
            boolean booleanExtra = getIntent().getBooleanExtra("argShowSet", false);
            // GRID_TEMPLATES is used when a format is given outside the Dorderio app and it has id
            // 0 or no dimensions. Otherwise TEMPLATES is used when a set is shown or a format is
            // given, else CREATE.
            Screen screen = (cachedAccount == null || UsageKt.isDorderioApp() || !(FormatIdsKt.getNumericId(cachedAccount) == 0L || cachedAccount.getDimensions() == null)) ? (booleanExtra || cachedAccount != null) ? Screen.TEMPLATES : Screen.CREATE : Screen.GRID_TEMPLATES;
            ScreenFragment fragment = screen.create();
            Intent intent2 = getIntent();
            // The fragment gets every intent extra first, then the hints below are added to those
            // arguments.
            fragment.setArguments(intent2.getExtras());
            if (cachedAccount != null) {
                HelpersKt.putJson(FragmentUtils.getArgs(fragment), "argLayoutFormat", cachedAccount);
            } else if (booleanExtra) {
                Intent intent3 = getIntent();
                Bundle extras2 = intent3.getExtras();
                TemplateInfo restrictedTemplate = extras2 != null ? (RestrictedTemplate) HelpersKt.getJson(extras2, "argRestrictedTemplate", new RestrictedTemplateToken()) : null;
                Object layoutFormat = null;
                CachedAccount templateFormat;
                // A template whose format is null still falls through to the project.
                if (restrictedTemplate != null && (templateFormat = restrictedTemplate.getFormat()) != null) {
                    layoutFormat = templateFormat;
                } else {
                    Intent intent4 = getIntent();
                    Bundle extras3 = intent4.getExtras();
                    Project project = extras3 != null ? (Project) HelpersKt.getJson(extras3, "argProject", new TypeToken<Project>() {}) : null;
                    if (project != null) {
                        layoutFormat = project.findFormat();
                    }
                }
                if (layoutFormat != null) {
                    HelpersKt.putJson(FragmentUtils.getArgs(fragment), "argLayoutFormat", layoutFormat);
                }
            } else {
                // With neither a format nor a set, only an identifier string is passed: the
                // template's format id as text, else the project's format name. If both are
                // absent, nothing is passed.
                String str = null;
                Intent intent5 = getIntent();
                Bundle extras4 = intent5.getExtras();
                TemplateInfo restrictedTemplate2 = extras4 != null ? (RestrictedTemplate) HelpersKt.getJson(extras4, "argRestrictedTemplate", new RestrictedTemplateFallbackToken()) : null;
                if (restrictedTemplate2 != null) {
                    str = String.valueOf(restrictedTemplate2.getFormatId());
                } else {
                    Intent intent6 = getIntent();
                    Bundle extras5 = intent6.getExtras();
                    Project project2 = extras5 != null ? (Project) HelpersKt.getJson(extras5, "argProject", new TypeToken<Project>() {}) : null;
                    if (project2 != null) {
                        str = project2.findFormatName();
                    }
                }
                if (str != null) {
                    FragmentUtils.getArgs(fragment).putString("argFormatToOpen", str);
                }
            }
            ContainerActivity.startFragment$default(this, fragment, null, false, 6, null);
        }
    }

    @Override
    public boolean usesContainerToolbar() {
        return false;
    }

    /**
     * Only cmdEditorCloseAndGo closes the activity; any other command is ignored.
     */
    public final void onEventMainThread(Event event) {
        if ("cmdEditorCloseAndGo".equals(event.getCommand())) {
            finish();
        }
    }
}
