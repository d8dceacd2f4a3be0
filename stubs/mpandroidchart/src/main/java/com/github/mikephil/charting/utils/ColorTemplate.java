/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.utils;

import android.graphics.Color;

/**
 * Colour lists the pie charts take their slice colours from. The values are this stand-in's own
 * choice: five sets of clearly different colours.
 */
public class ColorTemplate {

    public static final int[] VORDIPLOM_COLORS = {
            Color.rgb(230, 126, 34), Color.rgb(241, 196, 15), Color.rgb(46, 204, 113),
            Color.rgb(52, 152, 219), Color.rgb(155, 89, 182)
    };
    public static final int[] JOYFUL_COLORS = {
            Color.rgb(231, 76, 60), Color.rgb(243, 156, 18), Color.rgb(39, 174, 96),
            Color.rgb(41, 128, 185), Color.rgb(142, 68, 173)
    };
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(192, 57, 43), Color.rgb(211, 84, 0), Color.rgb(22, 160, 133),
            Color.rgb(44, 62, 80), Color.rgb(127, 140, 141)
    };
    public static final int[] LIBERTY_COLORS = {
            Color.rgb(26, 188, 156), Color.rgb(52, 73, 94), Color.rgb(236, 112, 99),
            Color.rgb(93, 173, 226), Color.rgb(244, 208, 63)
    };
    public static final int[] PASTEL_COLORS = {
            Color.rgb(133, 193, 233), Color.rgb(130, 224, 170), Color.rgb(248, 196, 113),
            Color.rgb(215, 189, 226), Color.rgb(241, 148, 138)
    };

    /** A light blue. */
    public static int getHoloBlue() {
        return Color.rgb(51, 153, 229);
    }
}
