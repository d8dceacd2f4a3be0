/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.animation;

/**
 * Easing curves named by the chart animate calls. The stand-in draws no animation, so the option
 * is only accepted.
 */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
