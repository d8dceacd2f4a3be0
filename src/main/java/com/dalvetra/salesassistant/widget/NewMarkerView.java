package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.text.DecimalFormat;

/**
 * 图表点选标记：默认显示所选数据点的值；设置了 CallBack 时，由调用方根据 x（数据下标）自己拼出
 * 标记文字，通过 getTvContent().setText 写入。布局中需有 id 为 tvContent 的 TextView。
 */
public class NewMarkerView extends MarkerView {
    private TextView tvContent;
    private CallBack mCallBack;
    private final DecimalFormat mFormat = new DecimalFormat("0.##");

    public NewMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        String value = mFormat.format(e.getY());
        tvContent.setText(value);
        // The callback may replace the text; the marker is measured afterwards, in super.
        if (mCallBack != null) {
            mCallBack.onCallBack(e.getX(), value);
        }
        super.refreshContent(e, highlight);
    }

    public TextView getTvContent() {
        return tvContent;
    }

    public void setCallBack(CallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * 点选数据点时回调：x 为数据点的 x 值，value 为其 y 值的文字
     */
    public interface CallBack {
        void onCallBack(float x, String value);
    }
}
