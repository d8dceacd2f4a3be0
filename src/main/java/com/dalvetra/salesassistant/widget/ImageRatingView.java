/*
 * Draws a row of five dots for a rating from 0 to 5. Each dot is painted in the hint colour first,
 * then overdrawn in orange inside a clip for its share of the rating. setRating clamps the value
 * and invalidates. onMeasure asks for exactly five dots, four gaps and the padding. onDraw walks
 * the dots left to right and works out each dot's filled share from the stored rating. Dot size
 * and gap are fixed in dp when the view is constructed, not read from attributes.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.dalvetra.salesassistant.R;

/**
 * 评分控件：一排 5 个圆点，按分值从左往右填色，小数部分填相应比例（如 3.5 分填满 3 个、半个）。
 */
public class ImageRatingView extends View {
    private static final int MAX_RATING = 5;

    private final Paint mEmptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFullPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mRating;
    private int mItemSize;
    private int mItemSpace;

    public ImageRatingView(Context context) {
        this(context, null);
    }

    public ImageRatingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageRatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        // 14 dp and 4 dp are rounded to the nearest pixel by adding 0.5 before truncating; at
        // density 3 that gives 42 px dots and 12 px gaps.
        mItemSize = (int) (14 * density + 0.5f);
        mItemSpace = (int) (4 * density + 0.5f);
        mEmptyPaint.setColor(ContextCompat.getColor(context, R.color.text_color_hint));
        mFullPaint.setColor(ContextCompat.getColor(context, R.color.orange));
    }

    /**
     * 设置分值，限定在 0 到 5 之间
     */
    public void setRating(float rating) {
        // Clamped so that, for example, 7 draws five full dots and -1 draws none; onDraw relies on
        // the value staying within 0..5.
        mRating = Math.max(0, Math.min(MAX_RATING, rating));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is five dots plus four gaps; at density 3 with no padding that is 5 * 42
        // + 4 * 12 = 258 px wide and 42 px high, which resolveSize then fits to the parent's spec.
        int width = getPaddingLeft() + getPaddingRight() + MAX_RATING * mItemSize + (MAX_RATING - 1) * mItemSpace;
        int height = getPaddingTop() + getPaddingBottom() + mItemSize;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = mItemSize / 2f;
        float cy = getPaddingTop() + radius;
        for (int i = 0; i < MAX_RATING; i++) {
            // Each dot starts one dot width plus one gap after the previous one.
            float left = getPaddingLeft() + i * (mItemSize + mItemSpace);
            canvas.drawCircle(left + radius, cy, radius, mEmptyPaint);
            // The filled share of this item: 1 for items below the rating, the fraction for the
            // item the rating ends in, 0 after it.
            float fill = Math.max(0, Math.min(1, mRating - i));
            if (fill > 0) {
                int saveCount = canvas.save();
                // The clip keeps the orange circle to the left part of the dot; with rating 3.5
                // the dot at i = 3 gets fill 0.5, so only its left 21 of 42 px turn orange. The
                // save and restore stop the clip from carrying over to the next dot.
                canvas.clipRect(left, cy - radius, left + mItemSize * fill, cy + radius);
                canvas.drawCircle(left + radius, cy, radius, mFullPaint);
                canvas.restoreToCount(saveCount);
            }
        }
    }
}
