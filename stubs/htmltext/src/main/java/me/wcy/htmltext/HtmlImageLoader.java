/*
 * Stand-in for html-text (me.wcy.htmltext), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package me.wcy.htmltext;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Supplied by the app: loads the images of the HTML and sizes them.
 */
public interface HtmlImageLoader {

    /** Loads the image at url and reports to the callback. */
    void loadImage(String url, Callback callback);

    /** Shown while an image loads. */
    Drawable getDefaultDrawable();

    /** Shown when an image fails to load. */
    Drawable getErrorDrawable();

    /** The widest an image may be, in pixels. */
    int getMaxWidth();

    /** Whether images are scaled to exactly getMaxWidth(). */
    boolean fitWidth();

    interface Callback {

        void onLoadComplete(Bitmap bitmap);

        void onLoadFailed();
    }
}
