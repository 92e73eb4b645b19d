// Stand-in for OneSignal's OSDeviceState (com.onesignal, SDK 4.x): what OneSignal knows of this
// device at one moment. See OneSignal.getDeviceState().
package com.onesignal;

public class OSDeviceState {
    private final OSSubscriptionState subscription;
    private final boolean pushDisabled;

    OSDeviceState(OSSubscriptionState subscription, boolean pushDisabled) {
        this.subscription = subscription;
        this.pushDisabled = pushDisabled;
    }

    /** The OneSignal player id of this device, null until the device is registered. */
    public String getUserId() {
        return subscription.getUserId();
    }

    /** The push token OneSignal registered this device with, null until it is registered. */
    public String getPushToken() {
        return subscription.getPushToken();
    }

    /** Whether the device is registered and the user has not turned push notifications off. */
    public boolean isSubscribed() {
        return subscription.isSubscribed() && !pushDisabled;
    }

    /** Whether the user turned push notifications off (OneSignal.disablePush(true)). */
    public boolean isPushDisabled() {
        return pushDisabled;
    }
}
