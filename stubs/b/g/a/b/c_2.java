/*
 * Replacement for the image loader's display options (not available here): hands on to
 * universal-image-loader's options.
 */
package b.g.a.b;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class c_2 {

    final DisplayImageOptions options = DisplayImageOptions.createSimple();
}
