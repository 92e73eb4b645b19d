/*
 * Turns a notification launch into a JSON payload, taken from the DATA string extra when present
 * or else built from every intent extra. It then reports an analytics event derived from the
 * extras, passes the payload to the app's notification handler and closes.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;

import com.dorderio.app.Dorderio;
import com.dorderio.app.model.EventSourceType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.flyers.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.MapsKt;

import org.json.JSONObject;

public final class NotificationRedirectActivity extends ToolbarActivity {
    @Override
    public int getLayoutResId() {
        return R.layout.activity_container_no_toolbar;
    }

    @Override
    public void onCreate(Bundle bundle) {
        try {
            super.onCreate(bundle);
            JSONObject jSONObject;
            // Malformed DATA throws a JSONException, which the catch below rethrows.
            if (getIntent().hasExtra("DATA")) {
                jSONObject = new JSONObject(Objects.requireNonNull(getIntent().getStringExtra("DATA")));
            } else {
                Bundle extras = getIntent().getExtras();
                Map<String, Object> map;
                if (extras != null) {
                    map = new LinkedHashMap<>();
                    // Copies every extra under its own key, keeping the bundle's iteration order.
                    for (String key : extras.keySet()) {
                        map.put(key, extras.get(key));
                    }
                } else {
                    map = MapsKt.emptyMap();
                }
                jSONObject = new JSONObject(map);
            }
            // With no extras at all the payload is empty, so nothing is reported or handled and
            // the activity only finishes.
            if (jSONObject.length() > 0) {
                Intent intent = getIntent();
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    EventSourceType type = EventSourceType.Companion.fromExtras(extras);
                    Map<String, String> params = type.getParamsExtractor().extract(extras);
                    UsageKt.sendAnalyticsEventWithDefaults$default(type.getEventName(), params, null, null, 12);
                }
                Dorderio.Companion.handleNotification(this, jSONObject, 1);
            }
            finish();
        } catch (Throwable th) {
            // Any failure, including a JSONException from parsing, propagates unchanged out of
            // onCreate.
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
