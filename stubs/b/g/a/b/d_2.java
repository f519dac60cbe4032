/*
 * Replacement for the image loader (not available here): hands on to universal-image-loader, which
 * the Application class initialises.
 */
package b.g.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.ImageLoader;

public class d_2 {

    private static final d_2 INSTANCE = new d_2();

    public static d_2 b() {
        return INSTANCE;
    }

    /** Loads the image at a file or http URI, or null when it can't be had. */
    public Bitmap a(String uri, c_2 options) {
        return ImageLoader.getInstance().loadImageSync(uri, options == null ? null : options.options);
    }
}
