/*
 * Animates its own height: toggleExpand runs a ValueAnimator on mFraction and requests a layout
 * each frame, and onMeasure scales the measured height by mFraction.
 */
package com.dalvetra.salesassistant.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 可展开/收起的区域：收起时高度为 0，展开时为内容的高度，切换时高度渐变。
 * 内容照常写在布局里，initExpand 设定初始状态，toggleExpand 切换。
 */
public class ExpandLayout extends FrameLayout {
    private static final long ANIMATION_DURATION = 300;

    /**
     * The target state flips as soon as toggleExpand is called, before the animation ends.
     */
    private boolean isExpand = true;
    /**
     * Share of the content height that is shown: 0 when collapsed, 1 when expanded.
     */
    private float mFraction = 1f;
    private ValueAnimator mAnimator;

    public ExpandLayout(Context context) {
        super(context);
    }

    public ExpandLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 初始状态，不带动画
     */
    public void initExpand(boolean isExpand) {
        if (mAnimator != null) {
            // Stops a running animation, which would otherwise keep overwriting mFraction.
            mAnimator.cancel();
        }
        this.isExpand = isExpand;
        mFraction = isExpand ? 1f : 0f;
        requestLayout();
    }

    /**
     * 展开的收起，收起的展开
     */
    public void toggleExpand() {
        isExpand = !isExpand;
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        // Starting from the current fraction means a toggle mid-animation reverses from the
        // present height, for example from 0.4 back to 1, without a jump.
        mAnimator = ValueAnimator.ofFloat(mFraction, isExpand ? 1f : 0f);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mFraction = (float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured at full size first, so 200 px of content at fraction 0.5 then
        // reports 100 px.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The children keep their full size; the part below the shown height is clipped.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * mFraction));
    }
}
