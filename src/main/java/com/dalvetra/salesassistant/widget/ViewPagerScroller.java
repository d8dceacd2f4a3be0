/*
 * Scroller that ignores any requested duration and runs every scroll over 500 ms, moving fast at
 * first and slowing towards the end.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * ViewPager 的滚动器：BaseTools.initViewPagerScroll 通过反射把它换进 ViewPager 的 mScroller，
 * 翻页滚动不论距离长短都用固定的时长。
 */
public class ViewPagerScroller extends Scroller {
    /**
     * 翻页滚动时长（毫秒）
     */
    private static final int SCROLL_DURATION = 500;

    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            // 先快后慢
            t -= 1.0f;
            // Quintic ease-out: at t = 0.5, (-0.5)^5 + 1 = 0.96875, so about 97% of the distance
            // is covered in the first half of the time.
            return t * t * t * t * t + 1.0f;
        }
    };

    public ViewPagerScroller(Context context) {
        super(context, sInterpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The caller's duration is dropped, so every page turn takes SCROLL_DURATION whatever its
        // distance.
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
    }
}
