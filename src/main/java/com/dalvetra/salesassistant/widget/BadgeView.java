/*
 * A TextView styled in code as a count badge. The constructor sets its look and its top-right
 * FrameLayout params and hides it, setBadgeCount switches text and visibility, and setTargetView
 * puts it over a view by inserting a private FrameLayout wrapper in the target's place, or by
 * reusing a wrapper made earlier.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * 未读消息个数角标：红底白字的小圆角标签，贴在目标控件的右上角。
 * setTargetView 把目标控件换成一个同位置的 FrameLayout，目标和角标都放进去。
 */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        this(context, null);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padding = dip2px(4);
        setPadding(padding, 0, padding, 0);
        setMinWidth(dip2px(16));
        setMinHeight(dip2px(16));

        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        // An 8 dp radius is half the 16 dp minimum size, so a badge at its minimum size is a
        // circle, and wider text stretches it into a pill.
        background.setCornerRadius(dip2px(8));
        setBackground(background);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The gravity only takes effect once the badge sits inside a FrameLayout such as the
        // wrapper.
        params.gravity = Gravity.RIGHT | Gravity.TOP;
        setLayoutParams(params);
        setVisibility(View.GONE);
    }

    /**
     * 设置个数；0 或负数时隐藏角标，超过 99 显示 "99+"。
     */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            setText(null);
            setVisibility(View.GONE);
        } else {
            setText(count > 99 ? "99+" : String.valueOf(count));
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * 贴到目标控件上。列表行复用时目标已在角标容器里，旧的角标先移除，只留这一个。
     */
    public void setTargetView(View target) {
        // Detaching first lets the same badge move to a new target.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        // A target with no ViewGroup parent leaves the badge detached.
        if (target == null || !(target.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent instanceof BadgeContainer) {
            // The loop runs backwards so that removing a child does not shift the children still
            // to be checked.
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                if (parent.getChildAt(i) instanceof BadgeView) {
                    parent.removeViewAt(i);
                }
            }
            parent.addView(this);
            return;
        }
        // The wrapper takes the target's index and layout params, so the parent places it where
        // the target was. The target is removed first, since a view can have only one parent.
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);

        BadgeContainer container = new BadgeContainer(getContext());
        parent.addView(container, index, targetParams);
        container.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        container.addView(this);
    }

    private int dip2px(float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 4 dp at density 2.75 gives 11.5,
        // which becomes 11.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 包住目标控件和角标的容器
     */
    private static class BadgeContainer extends FrameLayout {
        /**
         * Being private, only wrappers made here pass the instanceof check, so other FrameLayouts
         * are never reused.
         */
        BadgeContainer(Context context) {
            super(context);
        }
    }
}
