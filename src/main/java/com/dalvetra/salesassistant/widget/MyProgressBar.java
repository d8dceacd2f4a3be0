/*
 * Draws a rounded grey track over the padded area and, on top of it, a blue rounded bar whose
 * width is the given percentage of the track. setProgress stores the raw value and invalidates.
 * onDraw clamps the value to 0..100 and reuses one RectF for both shapes. The view takes its size
 * from the layout and does not measure itself.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetra.salesassistant.R;

/**
 * 占比进度条：灰色底条上按百分比画出蓝色进度，如 setProgress(35.6) 画满 35.6%。
 * 调用方传入的是未经限定的占比，这里把超出 0~100 的值画成空或满。
 */
public class MyProgressBar extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    /**
     * Stored unclamped; clamping happens only in onDraw.
     */
    private double mProgress;

    public MyProgressBar(Context context) {
        this(context, null);
    }

    public MyProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTrackPaint.setColor(0xFFE5E5E5);
        mProgressPaint.setColor(ContextCompat.getColor(context, R.color.blue_text_color));
    }

    /**
     * 设置进度（百分比）
     */
    public void setProgress(double progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        // A corner radius of half the inner height gives both ends of the track and the bar a
        // semicircular shape.
        float radius = (bottom - top) / 2f;

        mRect.set(left, top, right, bottom);
        canvas.drawRoundRect(mRect, radius, radius, mTrackPaint);

        // 35.6 becomes a share of 0.356, so on a 200 px track the bar ends 71.2 px from the left;
        // 130 draws a full bar and -5 draws none.
        double share = Math.max(0, Math.min(100, mProgress)) / 100d;
        // At zero share the blue bar is skipped, and only the track is drawn.
        if (share > 0) {
            mRect.set(left, top, (float) (left + (right - left) * share), bottom);
            canvas.drawRoundRect(mRect, radius, radius, mProgressPaint);
        }
    }
}
