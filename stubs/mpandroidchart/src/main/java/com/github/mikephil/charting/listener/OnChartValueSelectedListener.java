/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.listener;

/**
 * Listener type of Chart.setOnChartValueSelectedListener. The app only ever passes null, so the
 * stand-in declares no callbacks.
 */
public interface OnChartValueSelectedListener {
}
