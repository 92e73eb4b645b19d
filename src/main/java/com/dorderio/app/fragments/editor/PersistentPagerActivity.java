/*
 * Remembers the last selected pager tab per screen in shared preferences under
 * "prefsKeyLastTabFor_" plus getTabKey(), and restores it on return. Each tab switch is logged to
 * analytics with the tab name.
 */
package com.dorderio.app.fragments.editor;

import android.view.View;

import analytics.Analytics;

import common.Prefs;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.PagerActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.util.HelpersKt;

import java.util.HashMap;

public abstract class PersistentPagerActivity extends PagerActivity {
  public abstract String getTabKey();

  public int getDefaultTab() { return 0; }

  public int currentTab = getInitialPage();

  @Override public int getRestoredPage() {
    // With nothing stored, the fallback is the larger of currentTab and getDefaultTab(): for
    // example, currentTab 0 and default 2 restore tab 2.
    return UsageKt.getPrefs().getInt("prefsKeyLastTabFor_" + getTabKey(), Math.max(currentTab, getDefaultTab()));
  }

  @Override public void setRestoredPage(int page) { currentTab = page; }

  @Override public void onPageSelected(int position) {
    // Compared before delegating to the Pager default, so reselecting the current page sends no
    // analytics event. The page is still saved.
    if (position != currentPage) {
      Analytics.trackEvent(Analytics.INSTANCE, "Switched " + getTabKey() + " tab", kotlin.TuplesKt.to("tab", HelpersKt.lowerCaseLocaleIndependent(pages.get(position).getName())), false, false, 12);
    }

    Pager.DefaultImpls.onPageSelected(this, position);
    Prefs.putInt(UsageKt.getPrefs(), "prefsKeyLastTabFor_" + getTabKey(), position);
  }

  public HashMap viewCache;

  @Override public View findCachedView(int i) {
    if (viewCache == null) viewCache = new HashMap();

    View view = (View) viewCache.get(i);

    if (view == null) {
      view = findViewById(i);
      viewCache.put(i, view);
    }

    return view;
  }
}
