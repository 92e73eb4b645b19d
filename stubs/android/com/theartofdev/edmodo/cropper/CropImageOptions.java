// Stand-in for Android-Image-Cropper's CropImageOptions (com.theartofdev.edmodo:android-image-cropper
// 2.8.0, not served): how the crop screen is set up. The fields the app reads keep the shrunk app's
// names: F1 fixed aspect ratio, X1 screen title, Y1 menu icon colour, Z1 output uri, a2 output
// format, b2 output quality, c2/d2 requested output width/height, e2 how to meet that size, f2 no
// output image, g2 initial crop window (source pixels), h2 initial rotation (-1: keep), i2 allow
// rotation, j2 allow flipping, k2 allow rotating both ways, l2 rotation step in degrees, o2 crop
// button title, p2 crop button icon.
package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CropImageOptions implements Parcelable {
    public boolean F1 = false;
    public int aspectRatioX = 1;
    public int aspectRatioY = 1;
    public int minCropWindowWidth = 0;
    public int minCropWindowHeight = 0;
    public CharSequence X1 = "";
    public int Y1 = 0;
    public Uri Z1 = Uri.EMPTY;
    public Bitmap.CompressFormat a2 = Bitmap.CompressFormat.JPEG;
    public int b2 = 90;
    public int c2 = 0;
    public int d2 = 0;
    public CropImageView.RequestSizeOptions e2 = CropImageView.RequestSizeOptions.NONE;
    public boolean f2 = false;
    public Rect g2 = null;
    public int h2 = -1;
    public boolean i2 = true;
    public boolean j2 = true;
    public boolean k2 = false;
    public int l2 = 90;
    public CharSequence o2 = null;
    public int p2 = 0;

    public CropImageOptions() {
    }

    protected CropImageOptions(Parcel in) {
        F1 = in.readByte() != 0;
        aspectRatioX = in.readInt();
        aspectRatioY = in.readInt();
        minCropWindowWidth = in.readInt();
        minCropWindowHeight = in.readInt();
        X1 = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        Y1 = in.readInt();
        Z1 = in.readParcelable(Uri.class.getClassLoader());
        a2 = Bitmap.CompressFormat.valueOf(in.readString());
        b2 = in.readInt();
        c2 = in.readInt();
        d2 = in.readInt();
        e2 = CropImageView.RequestSizeOptions.values()[in.readInt()];
        f2 = in.readByte() != 0;
        g2 = in.readParcelable(Rect.class.getClassLoader());
        h2 = in.readInt();
        i2 = in.readByte() != 0;
        j2 = in.readByte() != 0;
        k2 = in.readByte() != 0;
        l2 = in.readInt();
        o2 = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        p2 = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (F1 ? 1 : 0));
        dest.writeInt(aspectRatioX);
        dest.writeInt(aspectRatioY);
        dest.writeInt(minCropWindowWidth);
        dest.writeInt(minCropWindowHeight);
        TextUtils.writeToParcel(X1, dest, flags);
        dest.writeInt(Y1);
        dest.writeParcelable(Z1, flags);
        dest.writeString(a2.name());
        dest.writeInt(b2);
        dest.writeInt(c2);
        dest.writeInt(d2);
        dest.writeInt(e2.ordinal());
        dest.writeByte((byte) (f2 ? 1 : 0));
        dest.writeParcelable(g2, flags);
        dest.writeInt(h2);
        dest.writeByte((byte) (i2 ? 1 : 0));
        dest.writeByte((byte) (j2 ? 1 : 0));
        dest.writeByte((byte) (k2 ? 1 : 0));
        dest.writeInt(l2);
        TextUtils.writeToParcel(o2, dest, flags);
        dest.writeInt(p2);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
        @Override
        public CropImageOptions createFromParcel(Parcel in) {
            return new CropImageOptions(in);
        }

        @Override
        public CropImageOptions[] newArray(int size) {
            return new CropImageOptions[size];
        }
    };
}
