/*
 * Lets a line chart inside a ViewPager or a scrolling page keep horizontal drags for itself and
 * hand vertical drags back to the page. On each down event it records the start point and asks the
 * parent chain not to intercept. Each move is compared with that point, and once the vertical
 * distance passes the touch slop and exceeds the horizontal one, the request is withdrawn. Up and
 * cancel always withdraw it. Every event is still passed on to the chart's own touch handling.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.github.mikephil.charting.charts.LineChart;

/**
 * 放在 ViewPager（及 ScrollView）里的折线图：横向拖动留给图表（点选数据、显示标记），
 * 不让外层 ViewPager 把它当成翻页；竖向拖动交还外层，页面照常上下滚动。
 */
public class LineChartInViewPager extends LineChart {
    private float mDownX;
    private float mDownY;
    private int mTouchSlop;

    public LineChartInViewPager(Context context) {
        super(context);
        init(context);
    }

    public LineChartInViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LineChartInViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The platform's touch slop, in pixels for this screen's density, is the distance a finger
        // must move before the movement counts as a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Until the direction is known, no parent may take the gesture away.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(event.getX() - mDownX);
                float dy = Math.abs(event.getY() - mDownY);
                // With a slop of 24 px, a move of dx 10 and dy 30 releases the parent; dx 40 and
                // dy 30 keeps the chart holding the gesture.
                if (parent != null && dy > mTouchSlop && dy > dx) {
                    // A vertical drag belongs to the scrolling page around the chart.
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (parent != null) {
                    // Withdrawn at the end of every gesture too, so a tap or a horizontal drag
                    // does not leave the parent blocked afterwards.
                    parent.requestDisallowInterceptTouchEvent(false);
                }
                break;
            default:
                break;
        }
        // The chart handles every event itself, including moves after the parent has been allowed
        // to intercept, until the parent actually takes the gesture.
        return super.onTouchEvent(event);
    }
}
