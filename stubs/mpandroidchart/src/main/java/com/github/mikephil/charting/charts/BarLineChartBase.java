/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

/**
 * Charts with x and y axes. An entry's line is named by the x axis value formatter when the app
 * set one (the day, store or time slot), otherwise by its x value. Zoom, drag, grid and border
 * settings are accepted and not drawn.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T> {

    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected String getEntryLabel(Entry e) {
        IAxisValueFormatter formatter = mXAxis.getValueFormatter();
        if (formatter != null) {
            return formatter.getFormattedValue(e.getX(), mXAxis);
        }
        return super.getEntryLabel(e);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawGridBackground(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setDrawBorders(boolean enabled) {
    }

    public void setVisibleXRangeMaximum(float maxXRange) {
    }
}
