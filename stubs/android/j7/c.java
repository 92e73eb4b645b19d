// Stand-in for Maoni's screenshot helper under the shrunk app's name j7.c (org.rm3l:maoni; the
// served release needs the pre-AndroidX support library): saves what a view shows as a PNG file.
package j7;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class c {
    private c() {
    }

    /** Draws {@code view} into {@code file} as a PNG; a view without size writes nothing. */
    public static void a(Activity activity, View view, File file) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0)
            return;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            android.util.Log.w("Maoni", "Could not save the screenshot to " + file, e);
        } finally {
            bitmap.recycle();
        }
    }
}
