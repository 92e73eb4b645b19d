// Stand-in for the OneSignal push SDK 4.x (com.onesignal.OneSignal, the members the app calls; the
// SDK is not in the build). There is no push service behind it: it keeps the privacy consent, the
// push switch, the user's tags and the subscription observers in memory. The device never
// registers, so observers are kept but not called.
package com.onesignal;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class OneSignal {
    private OneSignal() {
    }

    /** Receives the user's tags. */
    public interface OSGetTagsHandler {
        void tagsAvailable(JSONObject tags);
    }

    private static final JSONObject tags = new JSONObject();
    private static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    private static boolean userProvidedConsent;
    private static boolean pushDisabled;
    private static long lastActiveTime;

    /** Sets tag {@code key} of this user to {@code value}. */
    public static synchronized void sendTag(String key, String value) {
        try {
            if (value == null || value.isEmpty())
                tags.remove(key);
            else
                tags.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Hands a copy of the user's tags to {@code handler}. */
    public static void getTags(OSGetTagsHandler handler) {
        JSONObject copy;
        synchronized (OneSignal.class) {
            try {
                copy = new JSONObject(tags.toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        handler.tagsAvailable(copy);
    }

    /** Records whether the user consents to sharing data with the push service. */
    public static synchronized void provideUserConsent(boolean consent) {
        userProvidedConsent = consent;
    }

    /** Whether the user has given consent through {@link #provideUserConsent}. */
    public static synchronized boolean userProvidedPrivacyConsent() {
        return userProvidedConsent;
    }

    /** Turns push notifications off ({@code true}) or back on. */
    public static synchronized void disablePush(boolean disable) {
        pushDisabled = disable;
    }

    /** Starts telling {@code observer} about subscription changes. */
    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        if (!subscriptionObservers.contains(observer))
            subscriptionObservers.add(observer);
    }

    /** Stops telling {@code observer} about subscription changes. */
    public static synchronized void removeSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.remove(observer);
    }

    /** The device's subscription: never registered here, so without a player id or push token. */
    private static final OSSubscriptionState subscription = new OSSubscriptionState(null, null, false);

    /** What OneSignal knows of this device now (SDK 4.x); its player id stays null here. */
    public static synchronized OSDeviceState getDeviceState() {
        return new OSDeviceState(subscription, pushDisabled);
    }

    private static String externalUserId = "";

    /** Links this device to the app's own user id {@code id} ("" for none). */
    public static synchronized void setExternalUserId(String id) {
        externalUserId = id == null ? "" : id;
    }

    /** Removes the push notification with {@code notificationId}; this stand-in never posts one. */
    public static void removeNotification(int notificationId) {
    }

    /** Marks the user as active now, the session time the SDK reports. */
    static synchronized void markActive() {
        lastActiveTime = System.currentTimeMillis();
    }
}
