/*
 * Marker for a highlighted chart point: it writes the point's y value into the tvContent text view
 * of the given layout.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * 图表点选标记：显示所选数据点的值。
 * 布局中需有 id 为 tvContent 的 TextView。
 */
public class MyMarkerView extends MarkerView {
    private TextView tvContent;
    /**
     * "0.##" keeps at most two decimals and drops trailing zeros: 12.5 shows as 12.5, 3.0 as 3 and
     * 2.456 as 2.46.
     */
    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The text is set before super.refreshContent, so the marker is laid out with the new
        // value.
        tvContent.setText(mFormat.format(e.getY()));
        super.refreshContent(e, highlight);
    }
}
