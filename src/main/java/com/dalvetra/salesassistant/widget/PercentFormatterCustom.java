/*
 * Formats chart values as percentages with exactly two decimals and a trailing percent sign; the
 * entry, data set index and viewport are ignored.
 */
package com.dalvetra.salesassistant.widget;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * 饼图占比文字：饼图已换算成百分比，这里保留两位小数并加 "%"，如 12.35%。
 */
public class PercentFormatterCustom implements IValueFormatter {
    private final DecimalFormat mFormat = new DecimalFormat("0.00");

    public PercentFormatterCustom() {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // 7 becomes "7.00%" and 12.3 becomes "12.30%"; the value is not multiplied, so it must
        // already be a percentage.
        return mFormat.format(value) + "%";
    }
}
