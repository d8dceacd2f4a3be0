package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.content.Context;

import com.dalvetra.salesassistant.R;

/**
 * <h1>(隐私政策提示框)</h1>
 * 内容在构造时就设置好，调用方在show之前即可用findViewById取到tv_privacy_tips、btn_exit、btn_enter
 */
public class PrivacyDialog extends Dialog {

    public PrivacyDialog(Context context) {
        super(context, R.style.dialog_normal);
        setContentView(R.layout.dlg_privacy);
        // Only 同意 or 不同意 closes it; back and touches outside do not skip the choice.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
