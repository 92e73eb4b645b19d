// Stand-in for OneSignal's OSSubscriptionObserver (com.onesignal; the served SDK lacks the shrunk
// app's member names): told when the device's push subscription changes.
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
