/*
 * Shows a dialog that asks for an SMS verification code, then hands that code to the host. Values
 * given to newInstance pass through the arguments Bundle into fields in onCreate. The send button
 * starts a countdown on itself and runs GetVerifyCodeTask, which asks the server to text a code to
 * the displayed phone. The confirm button passes the typed code, with cashName and groupPosition
 * unchanged, to the OnExecuteListener. myCountDownTimer and btn_verify are shared by the click
 * handler, the task's onPostExecute and onDestroy, each of which may cancel the countdown.
 */
package com.dalvetra.salesassistant.widget;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.CountDownTimerUtil;
import com.dalvetra.salesassistant.util.OkHttpUtils;

import org.json.JSONObject;

/**
 * 积分效验弹窗
 *
 */
public class ScoreVerifyDialog extends DialogFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate. Both sides must use the same
     * key and type: param1 and param3 are Strings, param2 is an int.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * The dialog itself never uses cashName or groupPosition. They are only handed back to the
     * listener on confirm.
     */
    private String cashName;
    private int groupPosition;
    private String mobilePhone;
    /**
     * A new timer is made on each successful send tap, so only the latest one can be cancelled
     * from here.
     */
    private CountDownTimerUtil myCountDownTimer;
    private Button btn_verify;
    /**
     * May stay null. Confirm then only dismisses the dialog.
     */
    private OnExecuteListener mOnExecuteListener;

    public void setOnExecuteListener(OnExecuteListener OnExecuteListener) {
        mOnExecuteListener = OnExecuteListener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @param param3 Parameter 3.
     * @return A new instance of fragment ScoreVerifyDialog.
     */
    public static ScoreVerifyDialog newInstance(String param1, int param2, String param3) {
        // Values go into the arguments Bundle rather than straight into fields, because the
        // framework keeps arguments when it recreates the fragment.
        ScoreVerifyDialog fragment = new ScoreVerifyDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putString(ARG_PARAM3, param3);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so data must
     * arrive through newInstance.
     */
    public ScoreVerifyDialog() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: null strings and groupPosition 0.
        if (getArguments() != null) {
            cashName = getArguments().getString(ARG_PARAM1);
            groupPosition = getArguments().getInt(ARG_PARAM2);
            mobilePhone = getArguments().getString(ARG_PARAM3);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A DialogFragment builds its dialog in onCreateDialog before onCreateView runs, so
        // getDialog() here already returns the AlertDialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With this set, the dialog closes only through the cancel or confirm button, or through
        // back.
        getDialog().setCanceledOnTouchOutside(false);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0x00000000));    //去除dialog默认的padding
        // The base Fragment returns null here, so the dialog's content is the view set on the
        // builder in onCreateDialog.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The root is null because the builder's setView attaches the inflated layout.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dlg_score_verify, null);
        final TextView tv_mobilePhone = (TextView) view.findViewById(R.id.dlg_score_verify_tv_phone);
        final EditText et_input = (EditText) view.findViewById(R.id.dlg_score_verify_et_code);
        btn_verify = (Button) view.findViewById(R.id.dlg_score_verify_btn_code);
        Button btn_cancel = (Button) view.findViewById(R.id.dlg_score_verify_btn_cancel);
        Button btn_confirm = (Button) view.findViewById(R.id.dlg_score_verify_btn_confirm);
        tv_mobilePhone.setText(mobilePhone);
        builder.setView(view);
        btn_verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The number is read back from the TextView with spaces removed, so "138 1234
                // 5678" is sent as "13812345678".
                String mobilePhone = tv_mobilePhone.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(mobilePhone)) {
                    BaseTools.showToastCenter(getActivity(), "会员手机为空，无法获取验证码！", Toast.LENGTH_SHORT);
                } else {
                    // The button is blocked before the request starts, so a second tap cannot send
                    // a second SMS while the first is pending. Only a failed request in
                    // onPostExecute makes it clickable again here.
                    btn_verify.setClickable(false);
                    myCountDownTimer = new CountDownTimerUtil(btn_verify);
                    myCountDownTimer.start();
                    // The cleaned phone number arrives in doInBackground as params[0].
                    new GetVerifyCodeTask().execute(mobilePhone);
                }
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without calling the listener.
                getDialog().dismiss();
            }
        });
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input that is empty or only spaces counts as empty, shows a toast and leaves the
                // dialog open.
                String checkCode = et_input.getText().toString().replace(" ", "");
                if (TextUtils.isEmpty(checkCode)) {
                    BaseTools.showToastCenter(getActivity(), "请输入验证码！", Toast.LENGTH_SHORT);
                } else {
                    // The dialog is closed before the callback runs. The code is not checked here;
                    // the listener gets it as typed, minus spaces.
                    getDialog().dismiss();
                    if (mOnExecuteListener != null) {
                        mOnExecuteListener.onExecute(checkCode, cashName, groupPosition);
                    }
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer is null if send was never tapped. Cancelling stops the countdown from changing
        // the button after the dialog is gone.
        if (myCountDownTimer != null) {
            myCountDownTimer.cancel();
        }
    }

    /**
     * 获取验证码
     */
    private class GetVerifyCodeTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Shown in onPreExecute and dismissed in onPostExecute, so it stays up for the whole
         * request.
         */
        private LoadingDialog loadingDialog;
        /**
         * Set only when the server answers with a result code other than 200. It stays null after
         * an exception, and that case gets the generic toast.
         */
        private String mResultMsg;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            // Shown through the activity's fragment manager, as a separate dialog above this one.
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request names a route in requrl, puts the phone under bizparams.data, and
                // adds session values from MainActivity's static fields under sysparams.
                JSONObject dataObj = new JSONObject();
                dataObj.put("reportCode", "FromAndroid");
                dataObj.put("phone", params[0]);
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "qguo/sendSms");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);
                // This is a blocking network call, which is why it runs in doInBackground.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                // A missing or non-numeric resultcode throws, and the catch turns that into a
                // false result.
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                // Network, parse and missing-key failures all end as false with no server message.
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Dismissed on both outcomes before the failure handling below.
            loadingDialog.dismiss();
            // Success leaves the countdown running. Failure cancels it and restores the button
            // with the "regain" label. A dialog closed meanwhile (its onDestroy already cancelled
            // the countdown) has no context left for the label or the toast and is left alone.
            if (!result && isAdded()) {
                btn_verify.setClickable(true);
                if (myCountDownTimer != null) {
                    myCountDownTimer.cancel();
                }
                btn_verify.setText(getString(R.string.regain_verify_code));
                // Falls back to the generic error text when the server gave no message.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_LONG);
                } else {
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Gets the code without spaces, plus the cashName and groupPosition given to newInstance.
     */
    public interface OnExecuteListener {
        public void onExecute(String checkCode, String cashName, int groupPosition);
    }
}
