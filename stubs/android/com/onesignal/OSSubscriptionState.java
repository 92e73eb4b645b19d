// Stand-in for OneSignal's OSSubscriptionState (com.onesignal; the served SDK lacks the shrunk
// app's member names): the device's push subscription at one moment.
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;
    private final String pushToken;
    private final boolean subscribed;

    OSSubscriptionState(String userId, String pushToken, boolean subscribed) {
        this.userId = userId;
        this.pushToken = pushToken;
        this.subscribed = subscribed;
    }

    /** The OneSignal player id, null until the device is registered. */
    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
