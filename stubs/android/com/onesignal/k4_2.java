// Stand-in for a OneSignal SDK internal under the shrunk app's name com.onesignal.k4_2 (the served
// SDKs have no such class): d() marks the user as active now, as the SDK's session tracking does.
package com.onesignal;

public final class k4_2 {
    private k4_2() {
    }

    public static void d() {
        OneSignal.markActive();
    }
}
