/*
 * Runs two server lookups through PreviewTask. The coupon check needs only the typed coupon code.
 * The points check first validates the phone and points input, then opens ScoreVerifyDialog and
 * starts the task with the SMS code the dialog returns. Both paths build the same nested JSON
 * request, with the request path, bizparams.data, and sysparams taking gsdm, token and userId from
 * MainActivity, and post it with OkHttpUtils. The cashName given to the task decides which fields
 * are sent and which result views are filled, and a LoadingDialog stays up from onPreExecute until
 * onPostExecute.
 */
package com.dalvetra.salesassistant.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.PreviewInfo;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.widget.ScoreVerifyDialog;

import org.json.JSONObject;

/**
 * 青果导购：查询青果卡券能否核销及折扣，会员短信验证后查询可用积分和可抵扣金额
 */
public class GreenFruitActivity extends BaseActivity {

    private EditText et_coupon;
    private EditText et_phone;
    private EditText et_points;
    private Button btn_coupon;
    private Button btn_score;
    private TextView tv_couponResult;
    private TextView tv_availableScore;
    private TextView tv_reduceAmount;
    private TextView tv_useDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_green_fruit);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("青果导购");

        et_coupon = (EditText) findViewById(R.id.green_fruit_et_coupon);
        et_phone = (EditText) findViewById(R.id.green_fruit_et_phone);
        et_points = (EditText) findViewById(R.id.green_fruit_et_points);
        btn_coupon = (Button) findViewById(R.id.green_fruit_btn_coupon);
        btn_score = (Button) findViewById(R.id.green_fruit_btn_score);
        tv_couponResult = (TextView) findViewById(R.id.green_fruit_tv_coupon_result);
        tv_availableScore = (TextView) findViewById(R.id.green_fruit_tv_available_score);
        tv_reduceAmount = (TextView) findViewById(R.id.green_fruit_tv_reduce_amount);
        tv_useDesc = (TextView) findViewById(R.id.green_fruit_tv_use_desc);

        btn_coupon.setOnClickListener(this);
        btn_score.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ibtn_back.getId()) {
            finish();
        } else if (id == btn_coupon.getId()) { // 卡券查询
            // Spaces are removed so a code typed in groups is sent as one string; a code that is
            // empty after this is rejected before any request.
            String couponCode = et_coupon.getText().toString().replace(" ", "");
            if (TextUtils.isEmpty(couponCode)) {
                BaseTools.showToastCenter(this, "请输入青果卡券号！", Toast.LENGTH_SHORT);
                return;
            }
            // This label is the same literal that doInBackground and onPostExecute compare
            // cashName against, so the three must stay identical for the coupon path to work.
            new PreviewTask("青果卡券", null, null).execute(couponCode);
        } else if (id == btn_score.getId()) { // 积分查询，先短信验证
            // Declared final so the dialog's listener can still read them when it fires, after
            // onClick has returned.
            final String mobilePhone = et_phone.getText().toString().replace(" ", "");
            final String usePoint = et_points.getText().toString().replace(" ", "");
            if (!BaseTools.isMobileNO(mobilePhone)) {
                BaseTools.showToastCenter(this, "请输入正确的会员手机号！", Toast.LENGTH_SHORT);
                return;
            }
            if (TextUtils.isEmpty(usePoint)) {
                BaseTools.showToastCenter(this, "请输入使用积分！", Toast.LENGTH_SHORT);
                return;
            }
            // The task runs only when the dialog calls onExecute. Its path then depends on the
            // cashName the dialog hands back: anything other than the coupon label takes the
            // points path.
            ScoreVerifyDialog dialog = ScoreVerifyDialog.newInstance("青果积分", 0, mobilePhone);
            dialog.setOnExecuteListener(new ScoreVerifyDialog.OnExecuteListener() {
                @Override
                public void onExecute(String checkCode, String cashName, int groupPosition) {
                    new PreviewTask(cashName, mobilePhone, checkCode).execute(usePoint);
                }
            });
            dialog.show(getSupportFragmentManager(), "ScoreVerifyDialog");
        }
    }

    /**
     * 青果卡券、积分预览
     */
    private class PreviewTask extends AsyncTask<String, Void, Boolean> {
        /**
         * mResultMsg holds the server's resultmsg for a non-200 reply and stays null when the
         * request fails with an exception.
         */
        private String cashName, mobilePhone, checkCode, mResultMsg;
        private String usePoint;
        private LoadingDialog loadingDialog;
        private PreviewInfo previewInfo;

        PreviewTask(String cashName, String mobilePhone, String checkCode) {
            this.cashName = cashName;
            this.mobilePhone = mobilePhone;
            this.checkCode = checkCode;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        /**
         * Returns true only for resultcode 200 with data that parses. Any exception (network,
         * missing key, bad JSON) returns false with mResultMsg still null, which onPostExecute
         * turns into the generic error toast.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject biz1 = new JSONObject();
                biz1.put("reportCode", "FromAndroid");
                // params[0] is the coupon code on this path and the points to use on the other.
                if ("青果卡券".equals(cashName)) {
                    biz1.put("couponCode", params[0]);
                } else {
                    // 没有订单，按会员手机取积分
                    biz1.put("mobilePhone", mobilePhone);
                    biz1.put("consumePoints", params[0]);
                    biz1.put("checkCode", checkCode);
                    // Kept for the comparison in onPostExecute; it is set only on the points path,
                    // which is the only path that reads it.
                    usePoint = params[0];
                }

                JSONObject sys2 = new JSONObject();
                sys2.put("gsdm", MainActivity.gsdm);
                sys2.put("platform", "003");
                sys2.put("token", MainActivity.token);
                sys2.put("userid", MainActivity.userId);

                JSONObject biz0 = new JSONObject();
                biz0.put("data", biz1);
                JSONObject object = new JSONObject();
                object.put("requrl", "qguo/cashInfoPreview");
                object.put("bizparams", biz0);
                object.put("sysparams", sys2);
                // The whole request travels as one JSON string, and the reply must be a JSON
                // object carrying resultcode, or the parse throws into the catch below.
                String s = OkHttpUtils.post(1, object.toString());
                JSONObject returnObject = new JSONObject(s);
                if (returnObject.getInt("resultcode") == 200) {
                    // On success the reply's returndata.data object is turned into PreviewInfo by
                    // Gson; the card and score parts are read later depending on cashName.
                    JSONObject object2 = returnObject.getJSONObject("returndata").getJSONObject("data");
                    previewInfo = GsonUtils.gsonToBean(object2.toString(), PreviewInfo.class);
                    return true;
                } else {
                    mResultMsg = returnObject.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                if ("青果卡券".equals(cashName)) {
                    PreviewInfo.CardBean card = previewInfo.getCard();
                    // valid == 1 is the only value accepted; a missing card or any other value
                    // shows the not-allowed message.
                    if (card != null && card.getValid() == 1) {
                        tv_couponResult.setText("可核销，折扣金额：" + card.getDiscnt());
                    } else {
                        tv_couponResult.setText("当前青果卡券号不允许核销！");
                    }
                } else {
                    PreviewInfo.ScoreBean scoreBean = previewInfo.getScore();
                    if (scoreBean != null) {
                        tv_availableScore.setText(scoreBean.getAvailableScore());
                        tv_reduceAmount.setText(scoreBean.getReduceAmount());
                        tv_useDesc.setText(scoreBean.getUseDesc());
                        // 输入的积分大于可用积分时提示
                        String subtract = ArithUtils.sub(scoreBean.getAvailableScore(), usePoint);
                        if (Double.valueOf(subtract) < 0) {
                            BaseTools.showToastCenter(GreenFruitActivity.this, "可使用积分最多为【" + scoreBean.getAvailableScore() + "】", Toast.LENGTH_LONG);
                        }
                    } else {
                        BaseTools.showToastCenter(GreenFruitActivity.this, "积分数据返回为空！", Toast.LENGTH_SHORT);
                    }
                }
            } else {
                // An empty message means the failure came from an exception rather than the
                // server; a server message is shown longer because it explains the refusal.
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, Toast.LENGTH_LONG);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
