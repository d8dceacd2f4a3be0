/*
 * Stand-in for html-text (me.wcy.htmltext), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package me.wcy.htmltext;

import android.content.Context;

import java.util.List;

/**
 * Supplied by the app: told about taps on the images and links of the HTML.
 */
public interface OnTagClickListener {

    /** imageUrlList holds every image of the HTML in order; position is the tapped one. */
    void onImageClick(Context context, List<String> imageUrlList, int position);

    void onLinkClick(Context context, String url);
}
