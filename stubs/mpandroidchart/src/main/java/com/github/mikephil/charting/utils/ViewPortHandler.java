/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.utils;

/**
 * The chart's drawing area, handed to value formatters. The text-only stand-in keeps no geometry
 * in it; the app uses it only as a parameter type.
 */
public class ViewPortHandler {
}
