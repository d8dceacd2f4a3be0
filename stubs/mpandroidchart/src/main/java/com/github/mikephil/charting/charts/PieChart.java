/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.List;

/**
 * The pie chart: one line per slice, "label  value". With setUsePercentValues(true) the value
 * written is the slice's share of the whole in percent (before the value formatter), and the
 * centre text, when drawn, heads the lines. Hole and circle settings are accepted and not drawn.
 */
public class PieChart extends PieRadarChartBase<PieData> {

    private boolean mUsePercentValues;
    private CharSequence mCenterText = "";
    private boolean mDrawCenterText = true;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected float getDisplayValue(IDataSet<? extends Entry> set, Entry e) {
        if (!mUsePercentValues) {
            return e.getY();
        }
        float total = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) {
            total += set.getEntryForIndex(j).getY();
        }
        return total == 0f ? 0f : e.getY() / total * 100f;
    }

    @Override
    protected void addHeaderLines(List<Line> lines) {
        if (mDrawCenterText && mCenterText != null && mCenterText.length() > 0) {
            lines.add(new Line(mCenterText.toString(), null, null, -1));
        }
    }

    /** Slice labels are part of every line, so hiding them on the slices changes nothing here. */
    public void setDrawEntryLabels(boolean enabled) {
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
    }

    public void setHoleColor(int color) {
    }

    public void setHoleRadius(float percent) {
    }

    public void setTransparentCircleColor(int color) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleRadius(float percent) {
    }
}
