/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.components;

/**
 * The chart's description text; the stand-in shows it as a line under the data when it is
 * enabled and not empty.
 */
public class Description extends ComponentBase {

    private String mText = "";

    public Description() {
    }

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
