/*
 * Counts down 60 seconds in one-second ticks on the given button, keeping it unclickable and
 * showing the seconds left. When time runs out, it restores the resend text and makes the button
 * clickable again.
 */
package com.dalvetra.salesassistant.util;

import android.os.CountDownTimer;
import android.widget.Button;

import com.dalvetra.salesassistant.R;

/**
 * 类说明：倒计时类（重写onTick()和OnFinish()方法）
 */

public class CountDownTimerUtil extends CountDownTimer
{
    private static final long MILLISINFUTURE= 60 * 1000;//总倒计时时间
    private static final long COUNTDOWNINTERVAL= 1000;//每隔1s倒计时1次
    private Button btn_verify;//相关的button

    public CountDownTimerUtil(Button btn_verify)
    {
        super(MILLISINFUTURE,COUNTDOWNINTERVAL);
        this.btn_verify=btn_verify;
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        btn_verify.setClickable(false);
        // Integer division drops the fraction, so 59,400 ms left shows "59s".
        btn_verify.setText(millisUntilFinished / 1000 + "s");//设置倒计时时间

    }

    @Override
    public void onFinish()
    {
        btn_verify.setText(R.string.regain_verify_code);
        btn_verify.setClickable(true);
    }
}
