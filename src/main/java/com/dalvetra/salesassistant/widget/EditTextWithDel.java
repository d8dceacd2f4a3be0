/*
 * Keeps a clear icon as the right compound drawable. init loads and sizes it, setDrawable decides
 * whether it shows and reruns on every text or focus change, and onTouchEvent clears the text when
 * a touch ends over it.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * 带删除按钮的输入框：有焦点且有内容时右侧显示删除图标，点图标清空内容。
 */
public class EditTextWithDel extends EditText {
    private Drawable mDelDrawable;

    public EditTextWithDel(Context context) {
        super(context);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextWithDel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mDelDrawable = ContextCompat.getDrawable(getContext(), android.R.drawable.ic_menu_close_clear_cancel);
        // setCompoundDrawables uses the drawable's own bounds, so they are set here: 40 px text
        // gives a 48 px icon.
        int size = (int) (getTextSize() * 1.2f);
        mDelDrawable.setBounds(0, 0, size, size);
        setDrawable();
    }

    /**
     * 有焦点且有内容时显示删除图标，否则去掉
     */
    private void setDrawable() {
        // The EditText constructor can already trigger onTextChanged before init has loaded the
        // icon.
        if (mDelDrawable == null) {
            return;
        }
        Drawable[] drawables = getCompoundDrawables();
        boolean show = isFocused() && length() > 0;
        setCompoundDrawables(drawables[0], drawables[1], show ? mDelDrawable : null, drawables[3]);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        setDrawable();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        setDrawable();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Slot 2 is non-null only while the icon is shown, so touches behave normally when it is
        // hidden.
        if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null) {
            // The icon occupies the right padding area, between the text and the right edge.
            int iconLeft = getWidth() - getPaddingRight() - mDelDrawable.getBounds().width();
            // A width of 600, right padding of 20 and a 48 px icon give iconLeft 532, so touches
            // ending between x 532 and 600 clear the text. setText then hides the icon through
            // onTextChanged.
            if (event.getX() >= iconLeft && event.getX() <= getWidth()) {
                setText("");
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
