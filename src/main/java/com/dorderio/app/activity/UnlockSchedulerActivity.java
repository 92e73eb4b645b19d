/*
 * Shows the scheduler upsell screen from activity_unlock_scheduler. onRestoreState registers the
 * upgrade button, switches to a Pinterest-mentioning description when that app is available, and
 * makes the button open the upgrade flow. A result for request 1122 is handed back to the caller
 * and the activity closes.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorderio.app.utilities.App;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.myPosts;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.view.Button;
import com.dorderio.flyers.R;

import java.util.HashMap;


public final class UnlockSchedulerActivity extends ToolbarActivity {
    /**
     * Created on first use by findCachedView and keyed by boxed view id.
     */
    public HashMap viewCache;

    /**
     * Calls findViewById only on a cache miss. A null result is stored but looked up again next
     * time.
     */
    public View findCachedView(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view != null) {
            return view;
        }
        View found = findViewById(i);
        this.viewCache.put(Integer.valueOf(i), found);
        return found;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.activity_unlock_scheduler;
    }

    @Override
    public void onRestoreState(Bundle bundle) {
        myPosts.button.startAFreeTrial.INSTANCE.set((Button) findCachedView(R.id.bUpgrade));
        // When Pinterest is unavailable, the layout's own description text stays.
        if (App.PINTEREST.isAvailable()) {
            TextView textView = (com.dorderio.core.view.TextView) findCachedView(R.id.tvDescription);
            textView.setText(R.string.schedule_your_designs_to_appear_on_facebook_pinterest_etc);
        }
        ((Button) findCachedView(R.id.bUpgrade)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                UtilsKt.openUpgrade(UnlockSchedulerActivity.this, "Unlock scheduler", false, false, 4);
            }
        });
    }

    @Override
    public void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Passes the result code through unchanged as this activity's result before finishing.
        // Other request codes are ignored.
        if (i == 1122) {
            setResult(i2);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle(R.string.schedule_post);
    }
}
