/*
 * Places children left to right in rows. onMeasure and onLayout run the same wrap test: a child
 * starts a new row when the row width plus spacing plus the child would pass the width inside the
 * padding. Rows are as tall as their tallest child, children are top-aligned, and GONE children
 * take no space. The layout-params overrides give every child MarginLayoutParams, which both
 * passes cast to.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 流式布局：子控件（标签）从左到右排列，一行放不下时换到下一行。
 * 标签多是 View.inflate(..., null) 出来后 addView 的，布局里的外边距已丢失，所以标签之间另留间距。
 */
public class FlowLayout extends ViewGroup {
    /**
     * Gap between two labels, in dp, both across and between lines.
     */
    private static final int SPACING_DP = 4;
    /**
     * Converts the spacing to pixels: at density 2.75, 4 dp gives 11.5, which becomes 11.
     */
    private int mSpacing;

    public FlowLayout(Context context) {
        this(context, null);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSpacing = (int) (SPACING_DP * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit every child fits, so all of them stay on one row.
        int available = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int lineWidth = 0;
        int lineHeight = 0;
        int maxWidth = 0;
        int totalHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // Each child is measured against the whole spec minus padding and its own margins, not
            // against the room left in the row.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // lineWidth > 0 keeps an over-wide first child on its row instead of leaving an empty
            // row. With 300 available, spacing 11 and a row already at 200, a child 100 wide needs
            // 311 and wraps, and totalHeight gains the row height plus 11.
            if (lineWidth > 0 && lineWidth + mSpacing + childWidth > available) {
                // 换行
                maxWidth = Math.max(maxWidth, lineWidth);
                totalHeight += lineHeight + mSpacing;
                lineWidth = childWidth;
                lineHeight = childHeight;
            } else {
                lineWidth += (lineWidth > 0 ? mSpacing : 0) + childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
        }
        // The last row is counted only here, so with no visible children both sizes are just the
        // padding.
        maxWidth = Math.max(maxWidth, lineWidth);
        totalHeight += lineHeight;

        // resolveSize takes the spec size under EXACTLY and caps the content size under AT_MOST.
        setMeasuredDimension(
                resolveSize(maxWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(totalHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Uses the final bounds, so wrapping follows the width the parent actually granted.
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Repeats onMeasure's wrap test, and the first child of a row gets no leading spacing.
            if (x > 0 && x + mSpacing + childWidth > available) {
                y += lineHeight + mSpacing;
                x = 0;
                lineHeight = 0;
            } else if (x > 0) {
                x += mSpacing;
            }
            int left = getPaddingLeft() + x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth;
            lineHeight = Math.max(lineHeight, childHeight);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used when a child is added without params, as with views from View.inflate(..., null).
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // A false result makes ViewGroup convert the params through
        // generateLayoutParams(LayoutParams) when the child is added.
        return p instanceof MarginLayoutParams;
    }
}
