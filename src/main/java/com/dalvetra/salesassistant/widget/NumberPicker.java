/*
 * A compound view with a numeric text field between add and subtract buttons, inflated from
 * number_picker into this LinearLayout. Each click re-reads the field and treats an empty field or
 * a lone sign as 0. It then writes back the value plus or minus one and calls the optional
 * ModifyCountInterface with the field, so the listener sees the new text. setInputMinus decides
 * whether subtract may go below 0, and getNumber returns the field's text rather than the cached
 * number.
 */
package com.dalvetra.salesassistant.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dalvetra.salesassistant.R;

/**
 * 备注：提供一个增减值功能的控件功能。
 */
public class NumberPicker extends LinearLayout {
    private ModifyCountInterface modifyCountInterface;  // 接口对象
    /**
     * Cache of the last value written by a click or by setNumber(int). Clicks parse the text
     * again, so typed edits and setNumber(String) take effect on the next click.
     */
    private int number = 1;
    private boolean isEnableInputMinus = true;
    private ImageButton btn_add;
    private ImageButton btn_substract;
    private EditText et_number;

    /**
     * Every constructor calls initView, so the child views exist however the view is created.
     */
    public NumberPicker(Context context) {
        super(context);
        initView(context);
    }

    public NumberPicker(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initView(context);
    }

    public NumberPicker(Context context, AttributeSet attributeset, int i) {
        super(context, attributeset, i);
        initView(context);
    }

    /**
     * <h1>初始化控件</h1>
     */
    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.number_picker, this);
        et_number = (EditText) findViewById(R.id.picker_et_number);
        // The field starts at 1, matching the initial cached number.
        et_number.setText(number + "");
        btn_add = (ImageButton) findViewById(R.id.picker_btn_add);
        btn_substract = (ImageButton) findViewById(R.id.picker_btn_subtract);

        // 添加按钮点击事件
        btn_add.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 使用输入框中的值进行增减
                String s = et_number.getText().toString();
                if (TextUtils.isEmpty(s)) {
                    s = "0";
                }
                // A field holding only - or + counts as 0, so add turns it into 1.
                if ("-".equals(s) || "+".equals(s)) {
                    s = "0";
                }
                number = Integer.parseInt(s);
                number += 1;
                et_number.setText(number + "");
                // The callback runs after the text is updated and receives the EditText, so the
                // listener reads the new value from the view.
                if (modifyCountInterface != null)
                    modifyCountInterface.doIncrease(et_number);
            }
        });

        // 减少按钮点击事件
        btn_substract.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 允许输入负数，进行增减
                if (isEnableInputMinus) {  // 允许输入负数
                    // 使用输入框中的值进行增减
                    String s = et_number.getText().toString();
                    if (TextUtils.isEmpty(s)) {
                        s = "0";
                    }
                    if ("-".equals(s) || "+".equals(s)) {
                        s = "0";
                    }
                    // In this branch subtract has no floor: both an empty field and "0" give -1.
                    number = Integer.parseInt(s);
                    number -= 1;
                    et_number.setText(number + "");
                    if (modifyCountInterface != null)
                        modifyCountInterface.doDecrease(et_number);
                } else {
                    // When negatives are off, this checks the current text before subtracting.
                    // For example, once the text reaches 0, further subtract clicks are ignored.
                    String s = et_number.getText().toString();
                    if (TextUtils.isEmpty(s)) {
                        s = "0";
                    }
                    if ("-".equals(s) || "+".equals(s)) {
                        s = "0";
                    }
                    int typed = Integer.parseInt(s);
                    // Only values of 1 or more are decremented, so the smallest result is 0. A
                    // field already holding a negative number, such as a typed -3, is left as it
                    // is.
                    if (typed < 1) {
                        return;
                    }
                    number = typed;
                    number -= 1;
                    et_number.setText(number + "");
                    if (modifyCountInterface != null)
                        modifyCountInterface.doDecrease(et_number);
                }
            }
        });
    }

    /**
     * <h2>是否允许输入负数</h2>
     */
    public void setInputMinus(boolean isEnableInputMinus) {
        // This flag is read on every subtract click, so a change applies from the next click on;
        // add is never limited.
        this.isEnableInputMinus = isEnableInputMinus;
    }

    /**
     * <h2>获取订货量</h2>
     */
    public final String getNumber() {
        // Returns the raw text, which may be empty or a lone sign, so callers must parse it
        // themselves.
        return et_number.getText().toString();
    }

    /**
     * <h2>设置订货量</h2>
     */
    public final void setNumber(String str) {
        // Only the text changes; the cached number keeps its old value until the next click parses
        // the field again.
        et_number.setText(str);
    }

    public final void setNumber(int i) {
        number = i;
        et_number.setText(number + "");
    }

    /**
     * <h2>设置输入框模式</h2>
     */
    public final void setInputType(int type) {
        et_number.setInputType(type);
    }

    /**
     * <h1>通知父类更新数据</h1>
     */
    public interface ModifyCountInterface {
        void doIncrease(View v);

        void doDecrease(View v);
    }

    /**
     * <h1>设置监听器</h1>
     */
    public void setModifyListener(ModifyCountInterface mi) {
        // A null listener is allowed, because the click handlers skip the callback when none is
        // set.
        modifyCountInterface = mi;
    }


}
