package com.dalvetra.salesassistant.widget;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.List;

/**
 * 折线图 X 轴标签：数据点按 0、1、2…… 的 x 值建立，x 值就是标签在列表中的位置。
 */
public class CustomXValueFormatter implements IAxisValueFormatter {
    private List<String> labels;

    public CustomXValueFormatter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        // The axis also asks for values between or outside the points (e.g. -0.3); those get no
        // label.
        int index = Math.round(value);
        if (labels == null || index < 0 || index >= labels.size() || Math.abs(value - index) > 0.01f) {
            return "";
        }
        return labels.get(index);
    }
}
