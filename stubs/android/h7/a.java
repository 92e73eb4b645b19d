// Stand-in for Maoni's Feedback under the shrunk app's name h7.a (org.rm3l:maoni; the served release
// needs the pre-AndroidX support library): what the user wrote, whether a screenshot goes along,
// and the device and app details of the report. Public fields (Maoni's names): includeScreenshot,
// screenshotFile, userComment; a(...) makes the app details.
package h7;

import android.app.Activity;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class a {
    /** The app that sends the feedback. */
    public static final class App {
        final String callerActivity;
        final boolean debug;
        final String packageName;
        final int versionCode;
        final String flavor;
        final String buildType;
        final String versionName;

        App(String callerActivity, boolean debug, String packageName, int versionCode, String flavor,
            String buildType, String versionName) {
            this.callerActivity = callerActivity;
            this.debug = debug;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.flavor = flavor;
            this.buildType = buildType;
            this.versionName = versionName;
        }
    }

    /** The details of the app that sends the feedback. */
    public static App a(String callerActivity, boolean debug, String packageName, int versionCode,
                        String flavor, String buildType, String versionName) {
        return new App(callerActivity, debug, packageName, versionCode, flavor, buildType, versionName);
    }

    private final String id;
    private final App app;
    private final DisplayMetrics displayMetrics;
    /** Whether the screenshot goes along. */
    public final boolean includeScreenshot;
    /** The screenshot file. */
    public final File screenshotFile;
    /** What the user wrote. */
    public final String userComment;

    public a(String id, Activity activity, App app, CharSequence userComment, boolean includeScreenshot,
             Uri screenshotFileUri, File screenshotFile, boolean includeLogs, Uri logsFileUri, File logsFile,
             Map<String, ?> sharedPreferences) {
        this.id = id;
        this.app = app;
        this.displayMetrics = activity.getResources().getDisplayMetrics();
        this.userComment = userComment != null ? userComment.toString() : null;
        this.includeScreenshot = includeScreenshot;
        this.screenshotFile = screenshotFile;
    }

    /** The device's own language, whatever language the app shows. */
    public Locale getDeviceLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** Device and app details, with readable names as keys. */
    public Map<String, Object> getDeviceAndAppInfoAsHumanReadableMap() {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("Feedback ID", id);
        info.put("Device Manufacturer", Build.MANUFACTURER);
        info.put("Device Model", Build.MODEL);
        info.put("Device Brand", Build.BRAND);
        info.put("Android Version", Build.VERSION.RELEASE);
        info.put("Android SDK", Build.VERSION.SDK_INT);
        info.put("Screen Resolution", displayMetrics.widthPixels + "x" + displayMetrics.heightPixels);
        info.put("Screen Density", displayMetrics.densityDpi);
        info.put("Locale", Locale.getDefault().toString());
        if (app != null) {
            info.put("Caller Activity", app.callerActivity);
            info.put("Application Package", app.packageName);
            info.put("Application Version Code", app.versionCode);
            info.put("Application Version Name", app.versionName);
            info.put("Build Flavor", app.flavor);
            info.put("Build Type", app.buildType);
            info.put("Debug", app.debug);
        }
        return info;
    }
}
