/*
 * Draws a vertical index of the side_bar string array in equal-height rows and turns touches into
 * letter choices. onSizeChanged derives the row height that onDraw and its layout rely on.
 * dispatchTouchEvent maps the finger's y position to a row. It keeps that row in mChoose for a red
 * highlight, shows it in an optional popup TextView, and reports the row under the finger to the
 * listener when the finger lifts. Each touch event calls invalidate so onDraw repaints with the
 * current mChoose.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;

/**
 * 字母索引SideBar
 *
 */
public class SideBar extends View {
    /**
     * Static, so every SideBar instance reassigns the one shared array in initView.
     */
    private static String[] mSideBarTitle;
    private Paint mPaint;
    /**
     * -1 means no row is highlighted. Touches set it and ACTION_UP resets it.
     */
    private int mChoose = -1;
    /**
     * Integer row height: with a 540px view and 27 titles each row is 20px.
     */
    int mSingleTextHeight;
    int mHeight = 0;
    int mWidth = 0;
    private TextView mTvDialog;
    private OnTouchLetterChangeListener mListener;

    private void initView() {
        mSideBarTitle = getResources().getStringArray(R.array.side_bar);
        mPaint = new Paint();
        setPaint();
    }

    private void setPaint() {
        // reset clears the red color and fake bold left from a highlighted row, so only the chosen
        // row is drawn that way.
        mPaint.reset();
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.sidebar_text_color));
        mPaint.setAntiAlias(true); // 设置画笔抗锯齿
        mPaint.setTypeface(Typeface.DEFAULT_BOLD); // 设置画笔字体
        mPaint.setTextSize(30f);
    }

    /**
     * 初始化控件大小
     *
     * @param w
     * @param h
     * @param oldw
     * @param oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mHeight = getMeasuredHeight();
        mWidth = getMeasuredWidth();
        // Integer division; pixels left over at the bottom, such as 550 / 27 leaving 10px, hold no
        // row.
        mSingleTextHeight = mHeight / mSideBarTitle.length;
    }

    /**
     * 画上字母等
     *
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Log.i("info", "onDraw");
        for (int i = 0; i < mSideBarTitle.length; i++) {
            if (i == mChoose) {
                mPaint.setColor(ContextCompat.getColor(getContext(), R.color.red));
                mPaint.setFakeBoldText(true); // 设置字体为粗体
            }
            // 当前字母的x坐标
            float x = mWidth / 2 - mPaint.measureText(mSideBarTitle[i]) / 2;
            // The baseline sits at the bottom of row i. With 20px rows, row 3 is drawn at y = 80.
            float y = (mSingleTextHeight * i) + mSingleTextHeight;
            canvas.drawText(mSideBarTitle[i], x, y, mPaint);
            setPaint();
        }
    }

    public SideBar(Context context) {
        super(context);
        initView();
    }

    public SideBar(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SideBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 点击事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        Log.i("info", "dispatchTouchEvent");
        int action = event.getAction(); // 获取当前按键按下动作
        final float y = event.getY(); // 获取Y轴坐标
        final int oldChoose = mChoose;

        // Scales y against the full height: with a height of 540 and 27 titles, y = 100 gives
        // (int)(5.0) = 5. Out-of-range results are filtered by the bounds checks below.
        final int c = (int) (y / getHeight() * mSideBarTitle.length);
        switch (action) {
            // Lifting clears the highlight and hides the popup. The listener fires once per
            // gesture, with the row under the lift point, and only if that row is in range.
            case MotionEvent.ACTION_UP:
                mChoose = -1;
                if (mTvDialog != null) {
                    mTvDialog.setVisibility(View.INVISIBLE);
                }
                if (c >= 0 && c < mSideBarTitle.length && mListener != null) {
                    mListener.letterChange(mSideBarTitle[c]);
                }
                break;
            // Down, move and any other action update the highlight only when the row changes. An
            // out-of-range row keeps the previous choice.
            default:
                if (oldChoose != c) {
                    if (c >= 0 && c < mSideBarTitle.length) {
                        if (mTvDialog != null) {
                            mTvDialog.setText(mSideBarTitle[c]);
                            mTvDialog.setVisibility(View.VISIBLE);
                        }
                        mChoose = c;
                    }
                }
                break;
        }
        invalidate();
        // Consuming every event keeps the rest of the gesture, including ACTION_UP, coming to this
        // view.
        return true;
    }

    /**
     * 点击更新事件
     */
    public interface OnTouchLetterChangeListener {

        /**
         * Receives the title string of the row where the finger lifted.
         */
        void letterChange(String string);
    }

    public void setOnTouchLetterChangeListener(OnTouchLetterChangeListener onTouchLetterChangeListener) {
        this.mListener = onTouchLetterChangeListener;
    }

    /**
     * 设置弹出字体控件
     *
     * @param tvDialog
     */
    public void setTvDialog(TextView tvDialog) {
        // Optional; with null, touches only change the highlight and the listener.
        this.mTvDialog = tvDialog;
    }
}
