// Stand-in for play-services-basement 18.3.0's ConnectionResult, shadowing the library class (the
// build's own classes come before the AAR's on the class path): every member and constant the
// library has, with the same behaviour, plus the two status codes the released class keeps hidden
// (API_VERSION_UPDATE_REQUIRED and UNFINISHED) that the app's sign-in code compares against.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ConnectionResult extends AbstractSafeParcelable {
    public static final int UNKNOWN = -1;
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int INVALID_ACCOUNT = 5;
    public static final int RESOLUTION_REQUIRED = 6;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SERVICE_INVALID = 9;
    public static final int DEVELOPER_ERROR = 10;
    public static final int LICENSE_CHECK_FAILED = 11;
    public static final int CANCELED = 13;
    public static final int TIMEOUT = 14;
    public static final int INTERRUPTED = 15;
    public static final int API_UNAVAILABLE = 16;
    public static final int SIGN_IN_FAILED = 17;
    public static final int SERVICE_UPDATING = 18;
    public static final int SERVICE_MISSING_PERMISSION = 19;
    public static final int RESTRICTED_PROFILE = 20;
    /** The API needs a newer version of Play services than the one installed. */
    public static final int API_VERSION_UPDATE_REQUIRED = 21;
    public static final int RESOLUTION_ACTIVITY_NOT_FOUND = 22;
    public static final int API_DISABLED = 23;
    public static final int API_DISABLED_FOR_CONNECTION = 24;
    /** The connection attempt has not finished. */
    public static final int UNFINISHED = 99;
    @Deprecated
    public static final int DRIVE_EXTERNAL_STORAGE_REQUIRED = 1500;

    public static final ConnectionResult RESULT_SUCCESS = new ConnectionResult(SUCCESS);

    /** The library's own parcel reader for this class. */
    public static final Parcelable.Creator<ConnectionResult> CREATOR = new zzb();

    final int zza;
    private final int zzb;
    private final PendingIntent zzc;
    private final String zzd;

    public ConnectionResult(int statusCode) {
        this(statusCode, null, null);
    }

    public ConnectionResult(int statusCode, PendingIntent pendingIntent) {
        this(statusCode, pendingIntent, null);
    }

    public ConnectionResult(int statusCode, PendingIntent pendingIntent, String message) {
        this(1, statusCode, pendingIntent, message);
    }

    ConnectionResult(int versionCode, int statusCode, PendingIntent pendingIntent, String message) {
        this.zza = versionCode;
        this.zzb = statusCode;
        this.zzc = pendingIntent;
        this.zzd = message;
    }

    public int getErrorCode() {
        return zzb;
    }

    public PendingIntent getResolution() {
        return zzc;
    }

    public String getErrorMessage() {
        return zzd;
    }

    public boolean hasResolution() {
        return zzb != 0 && zzc != null;
    }

    public boolean isSuccess() {
        return zzb == 0;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!hasResolution())
            return;
        PendingIntent resolution = zzc;
        Preconditions.checkNotNull(resolution);
        activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        int versionCode = zza;
        int header = SafeParcelWriter.beginObjectHeader(dest);
        SafeParcelWriter.writeInt(dest, 1, versionCode);
        SafeParcelWriter.writeInt(dest, 2, getErrorCode());
        SafeParcelWriter.writeParcelable(dest, 3, getResolution(), flags, false);
        SafeParcelWriter.writeString(dest, 4, getErrorMessage(), false);
        SafeParcelWriter.finishObjectHeader(dest, header);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof ConnectionResult))
            return false;
        ConnectionResult other = (ConnectionResult) o;
        return zzb == other.zzb && Objects.equal(zzc, other.zzc) && Objects.equal(zzd, other.zzd);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(zzb, zzc, zzd);
    }

    @Override
    public String toString() {
        Objects.ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("statusCode", zza(zzb));
        helper.add("resolution", zzc);
        helper.add("message", zzd);
        return helper.toString();
    }

    /** The constant's name for a status code, as the library's toString and error strings show it. */
    static String zza(int statusCode) {
        switch (statusCode) {
            case UNKNOWN: return "UNKNOWN";
            case SUCCESS: return "SUCCESS";
            case SERVICE_MISSING: return "SERVICE_MISSING";
            case SERVICE_VERSION_UPDATE_REQUIRED: return "SERVICE_VERSION_UPDATE_REQUIRED";
            case SERVICE_DISABLED: return "SERVICE_DISABLED";
            case SIGN_IN_REQUIRED: return "SIGN_IN_REQUIRED";
            case INVALID_ACCOUNT: return "INVALID_ACCOUNT";
            case RESOLUTION_REQUIRED: return "RESOLUTION_REQUIRED";
            case NETWORK_ERROR: return "NETWORK_ERROR";
            case INTERNAL_ERROR: return "INTERNAL_ERROR";
            case SERVICE_INVALID: return "SERVICE_INVALID";
            case DEVELOPER_ERROR: return "DEVELOPER_ERROR";
            case LICENSE_CHECK_FAILED: return "LICENSE_CHECK_FAILED";
            case CANCELED: return "CANCELED";
            case TIMEOUT: return "TIMEOUT";
            case INTERRUPTED: return "INTERRUPTED";
            case API_UNAVAILABLE: return "API_UNAVAILABLE";
            case SIGN_IN_FAILED: return "SIGN_IN_FAILED";
            case SERVICE_UPDATING: return "SERVICE_UPDATING";
            case SERVICE_MISSING_PERMISSION: return "SERVICE_MISSING_PERMISSION";
            case RESTRICTED_PROFILE: return "RESTRICTED_PROFILE";
            case API_VERSION_UPDATE_REQUIRED: return "API_VERSION_UPDATE_REQUIRED";
            case RESOLUTION_ACTIVITY_NOT_FOUND: return "RESOLUTION_ACTIVITY_NOT_FOUND";
            case API_DISABLED: return "API_DISABLED";
            case API_DISABLED_FOR_CONNECTION: return "API_DISABLED_FOR_CONNECTION";
            case UNFINISHED: return "UNFINISHED";
            case DRIVE_EXTERNAL_STORAGE_REQUIRED: return "DRIVE_EXTERNAL_STORAGE_REQUIRED";
            default: return "UNKNOWN_ERROR_CODE(" + statusCode + ")";
        }
    }
}
