/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/**
 * Turns a value on an axis into its label (on the x axis: the name of an entry's x value).
 */
public interface IAxisValueFormatter {

    String getFormattedValue(float value, AxisBase axis);
}
