/*
 * Stand-in for MPAndroidChart v3.0.x (com.github.mikephil.charting), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The chart view. This stand-in does not draw a chart: it keeps the data the app sets and writes
 * one line of text per entry, "label  value", with a small square in the entry's colour, so the
 * screen shows the figures. A data set's label heads its lines when there is more than one set.
 * Without data it shows the no-data text. Tapping a line hands its entry to the marker, which is
 * drawn beside that line.
 */
public abstract class Chart<T extends ChartData<? extends IDataSet<? extends Entry>>> extends ViewGroup {

    protected T mData;
    private String mNoDataText = "No data";
    private int mNoDataTextColor = Color.DKGRAY;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    protected final XAxis mXAxis = new XAxis();
    private IMarker mMarker;
    private boolean mDrawMarkers = true;
    private boolean mTouchEnabled = true;
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final DecimalFormat mNumberFormat = new DecimalFormat("0.##");

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSquarePaint = new Paint();
    /** The lines of the last draw, kept so a tap can find its line. */
    private final List<Line> mLines = new ArrayList<>();
    private Entry mHighlighted;

    /** One written line: its text, square colour, entry and where it was drawn. */
    protected static class Line {
        final String text;
        final Integer color;
        final Entry entry;
        final int dataSetIndex;
        float top;
        float bottom;
        float right;

        Line(String text, Integer color, Entry entry, int dataSetIndex) {
            this.text = text;
            this.color = color;
            this.entry = entry;
            this.dataSetIndex = dataSetIndex;
        }
    }

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setWillNotDraw(false);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    public void setData(T data) {
        mData = data;
        mHighlighted = null;
        invalidate();
    }

    public T getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        mHighlighted = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        invalidate();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setNoDataTextColor(int color) {
        mNoDataTextColor = color;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    /** The figures are shown at once; there is nothing to animate. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
    }

    public void setDrawMarkers(boolean enabled) {
        mDrawMarkers = enabled;
    }

    public void setMarker(IMarker marker) {
        mMarker = marker;
    }

    /** Highlights the entry each highlight names; null or an empty array clears the highlight. */
    public void highlightValues(Highlight[] highs) {
        mHighlighted = null;
        if (highs != null && highs.length > 0 && mData != null
                && highs[0].getDataSetIndex() < mData.getDataSetCount()) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(highs[0].getDataSetIndex());
            for (int j = 0; j < set.getEntryCount(); j++) {
                if (set.getEntryForIndex(j).getX() == highs[0].getX()) {
                    mHighlighted = set.getEntryForIndex(j);
                    refreshMarker(mHighlighted, highs[0].getDataSetIndex());
                    break;
                }
            }
        }
        invalidate();
    }

    /** The app only clears the listener (passes null); the stand-in reports no selection. */
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
    }

    /** The name written before an entry's value: a pie slice's label, otherwise its x value. */
    protected String getEntryLabel(Entry e) {
        if (e instanceof PieEntry) {
            return ((PieEntry) e).getLabel();
        }
        return formatNumber(e.getX());
    }

    /** The value written for an entry; subclasses may turn it into a share of the whole. */
    protected float getDisplayValue(IDataSet<? extends Entry> set, Entry e) {
        return e.getY();
    }

    /** Lines written before the entries (none here). */
    protected void addHeaderLines(List<Line> lines) {
    }

    protected String formatNumber(float value) {
        return mNumberFormat.format(value);
    }

    private void buildLines() {
        mLines.clear();
        addHeaderLines(mLines);
        int setCount = mData.getDataSetCount();
        for (int i = 0; i < setCount; i++) {
            IDataSet<? extends Entry> set = mData.getDataSetByIndex(i);
            if (setCount > 1 && set.getLabel() != null && set.getLabel().length() > 0) {
                mLines.add(new Line(set.getLabel(), set.getColor(0), null, i));
            }
            IValueFormatter formatter = set.getValueFormatter();
            for (int j = 0; j < set.getEntryCount(); j++) {
                Entry e = set.getEntryForIndex(j);
                float value = getDisplayValue(set, e);
                String valueText = formatter != null
                        ? formatter.getFormattedValue(value, e, i, mViewPortHandler)
                        : formatNumber(value);
                mLines.add(new Line(getEntryLabel(e) + "  " + valueText, set.getColor(j), e, i));
            }
        }
        if (mDescription != null && mDescription.isEnabled()
                && mDescription.getText() != null && mDescription.getText().length() > 0) {
            mLines.add(new Line(mDescription.getText(), null, null, -1));
        }
    }

    private boolean hasEntries() {
        if (mData == null) {
            return false;
        }
        for (int i = 0; i < mData.getDataSetCount(); i++) {
            if (mData.getDataSetByIndex(i).getEntryCount() > 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!hasEntries()) {
            mLines.clear();
            if (mNoDataText != null) {
                mTextPaint.setColor(mNoDataTextColor);
                float width = mTextPaint.measureText(mNoDataText);
                canvas.drawText(mNoDataText, (getWidth() - width) / 2f, getHeight() / 2f, mTextPaint);
            }
            return;
        }
        buildLines();
        mTextPaint.setColor(Color.DKGRAY);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        float lineHeight = mTextPaint.getFontSpacing();
        float square = lineHeight * 0.6f;
        float left = getPaddingLeft() + lineHeight;
        float top = getPaddingTop();
        Line highlighted = null;
        for (Line line : mLines) {
            line.top = top;
            line.bottom = top + lineHeight;
            float baseline = top - fm.ascent;
            if (line.color != null) {
                mSquarePaint.setColor(line.color);
                float squareTop = top + (lineHeight - square) / 2f;
                canvas.drawRect(getPaddingLeft() + square / 3f, squareTop,
                        getPaddingLeft() + square / 3f + square, squareTop + square, mSquarePaint);
            }
            canvas.drawText(line.text, left, baseline, mTextPaint);
            line.right = left + mTextPaint.measureText(line.text);
            if (line.entry != null && line.entry == mHighlighted) {
                highlighted = line;
            }
            top += lineHeight;
        }
        if (highlighted != null && mMarker != null && mDrawMarkers) {
            mMarker.draw(canvas, highlighted.right, highlighted.top);
        }
    }

    private void refreshMarker(Entry e, int dataSetIndex) {
        if (mMarker != null) {
            mMarker.refreshContent(e, new Highlight(e.getX(), e.getY(), dataSetIndex));
        }
    }

    /** A tap on an entry's line highlights that entry and shows the marker beside it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || !hasEntries()) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            for (Line line : mLines) {
                if (line.entry != null && event.getY() >= line.top && event.getY() < line.bottom) {
                    mHighlighted = line.entry;
                    refreshMarker(line.entry, line.dataSetIndex);
                    invalidate();
                    break;
                }
            }
            performClick();
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
