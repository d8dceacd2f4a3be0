/*
 * Shows a receipt as a QR code. On creation a background task sends the passed bill identifiers to
 * common/getQRCodeUrl. A returned non-empty URL is rendered by QRCodeUtil into a JPEG in the disk
 * cache directory on a plain worker thread, and the file is then decoded into the image view on
 * the UI thread. A loading dialog covers the request, and any failure ends in a toast instead of
 * an image.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.QRCodeUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateQRCodeActivity extends BaseActivity {

    /**
     * Read once from the launching intent in onCreate and sent unchanged as the request's "id"; a
     * missing extra leaves it null.
     */
    private String id;
    private String billId;
    private ImageView iv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_qrcode);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        iv = (ImageView) findViewById(R.id.create_qrcode_iv);

        ibtn_back.setOnClickListener(this);

        tv_title.setText("电子小票");

        Intent it = getIntent();
        billId = it.getStringExtra("billId");
        id = it.getStringExtra("id");

        // The task starts only after the extras are stored, because doInBackground reads id and
        // billId from these fields.
        new GenerateQRCodeUrlTask().execute();
    }

    /**
     * Image generation and the file write run off the UI thread; only the decode and
     * setImageBitmap are posted back, because views may be touched only from the UI thread.
     */
    private void createQRCode(String contentString) {
        final File outputPic = makeTempFile(this, "qr_", ".jpg");

        new Thread(
                new Runnable() {
                    public void run() {
                        // Draws an 800 by 800 image of the URL straight to the file path; on false
                        // nothing is shown and no message is given.
                        boolean success = QRCodeUtil.createQRImage(
                                contentString,
                                800,
                                800,
                                null,
                                outputPic.getAbsolutePath());

                        if (success) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    iv.setImageBitmap(BitmapFactory.decodeFile(outputPic.getAbsolutePath()));
                                }
                            });
                        }
                    }
                }
        ).start();
    }

    /**
     * 创建文件
     *
     * @param prefix  文件前缀
     * @param suffix  文件后缀（例".jpg"）
     */
    public static File makeTempFile(@NonNull Context context, String prefix, String suffix) {
        String saveDir = BaseTools.getDiskCacheDir(context);
        // Builds prefix + local time as yyyyMMdd_HHmmss + suffix, so ("qr_", ".jpg") gives "qr_",
        // a 15-character stamp and ".jpg"; two calls in the same second get the same name and the
        // later file replaces the earlier one.
        String imageName = prefix
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                .format(new Date())
                + suffix;
        File f = new File(saveDir);
        // Creates the cache directory if it is missing; the boolean result is ignored.
        f.mkdirs();
        return new File(f, imageName);
    }

    /**
     * 生成二维码url
     */
    private class GenerateQRCodeUrlTask extends AsyncTask<String, Void, Boolean> {

        private String mQRCodeUrl;
        private String mResultMsg;
        private LoadingDialog loadingDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... str) {
            try {
                // 业务参数
                JSONObject dataParams = new JSONObject();
                dataParams.put("id", id);
                dataParams.put("billId", billId);
                dataParams.put("billType", "RETAIL");
                dataParams.put("fromTag", 2);

                // 系统参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                // 整和参数
                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataParams);

                // 真正发送的参数
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getQRCodeUrl");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Posts the whole envelope (requrl, bizparams.data, and sysparams with the
                // MainActivity session values) as one JSON string. Any exception, such as a
                // missing field or a non-JSON reply, is caught and ends in false with mResultMsg
                // still null.
                String result = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(result);
                // Only resultcode 200 counts as success, and the URL is then read from
                // returndata.data.QRCodeUrl; any other code keeps the server's resultmsg for the
                // toast.
                if (json.getInt("resultcode") == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONObject dataobj = returndata.getJSONObject("data");
                    mQRCodeUrl = dataobj.getString("QRCodeUrl");
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The dialog is dismissed first so that it closes on every outcome.
            loadingDialog.dismiss();
            if (success) {
                if (!TextUtils.isEmpty(mQRCodeUrl)) {
                    createQRCode(mQRCodeUrl);
                } else {
                    Toast.makeText(getApplicationContext(), "Text can not be empty", Toast.LENGTH_SHORT).show();
                }
            } else {
                // An empty mResultMsg covers exceptions and blank server messages, so a generic
                // short toast is shown; a real server message is shown long.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.common_ibtn_back:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back, from the button or the system key, closes the screen without setting a result.
        finish();
    }

}
