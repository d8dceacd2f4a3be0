/*
 * Receives callbacks from the WeChat open SDK. onCreate creates the API object and passes the
 * launching Intent to handleIntent, which calls onReq or onResp on this activity. A successful
 * response is read as a login authorization, and its code goes to LoginActivity as the "wx_code"
 * extra. Any other error code shows a toast with a message and the response type. onResp finishes
 * the activity in every case.
 */
package com.dalvetra.salesassistant.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.LoginActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	
	private static String TAG = "MicroMsg.WXEntryActivity";
	
    private IWXAPI api;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The third argument switches off the SDK's app signature check.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false);

		try {
			Intent intent = getIntent();
			api.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Holds the string resource id of the toast message. It is not used on success.
		int result = 0;

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			// Success is treated as a login result, so the response is cast to SendAuth.Resp to
			// read the authorization code.
			String code = ((SendAuth.Resp)resp).code;

			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("wx_code", code);
			startActivity(intent);
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = R.string.errcode_cancel;
	    	Toast.makeText(this, getString(result) + "(" + resp.getType() + ")", Toast.LENGTH_SHORT).show();  
            break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = R.string.errcode_deny;
	    	Toast.makeText(this, getString(result) + "(" + resp.getType() + ")", Toast.LENGTH_SHORT).show();
			break;
		case BaseResp.ErrCode.ERR_UNSUPPORT:
			result = R.string.errcode_unsupported;
	    	Toast.makeText(this, getString(result) + "(" + resp.getType() + ")", Toast.LENGTH_SHORT).show();
			break;
		default:
			result = R.string.errcode_unknown;
	    	Toast.makeText(this, getString(result) + "(" + resp.getType() + ")", Toast.LENGTH_SHORT).show();
			break;
		}
		// Runs after every response, so this entry activity does not stay in the back stack.
		finish();
	}
}
