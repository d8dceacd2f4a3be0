/*
 * Fetches one product's sales talk script and flags from the server and shows the script as HTML
 * with images in a single TextView. onCreateView inflates and binds the layout once, marks the
 * fragment prepared and calls lazyLoad, which starts ProductPropertyTask only when the inherited
 * isVisible flag is also set. The task builds the request and parses the reply on a background
 * thread. On the main thread it renders the script through setRichText and writes the flags onto
 * the host activity, which it casts to ProductInfoActivity.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.BigPictureActivity;
import com.dalvetra.salesassistant.activity.ProductInfoActivity;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.util.List;

import me.wcy.htmltext.HtmlImageLoader;
import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * 话术、参数
 */
public class FragmentParams extends FragmentMyLazy {
    /**
     * Bundle key whose value onCreate reads back as the product id.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String productId;
    /**
     * Becomes true once the view is inflated and tv_talkScript is bound, so lazyLoad never renders
     * into an unbound view.
     */
    private boolean isPrepared;
    private TextView tv_talkScript;
    /**
     * Kept across onCreateView calls so the layout is inflated and bound only on the first call
     * and reused after that.
     */
    private View view;

    public static FragmentParams newInstance(String param1, String param2) {
        FragmentParams fragment = new FragmentParams();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, productId stays null.
        if (getArguments() != null) {
            productId = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A reused view may still sit in its old container, and a view with a parent cannot be
        // added to another one, so it is detached first.
        if (view != null) {
            ViewGroup parent = (ViewGroup) view.getParent();
            if (parent != null) {
                parent.removeView(view);
            }
        } else {
            view = inflater.inflate(R.layout.fragment_params, container, false);
            initView();
        }
        isPrepared = true;
        // If the fragment is already visible the request starts here; otherwise lazyLoad returns
        // at once.
        lazyLoad();
        return view;
    }

    public void initView(){
        tv_talkScript = ((TextView) view.findViewById(R.id.params_tv_desc));
    }

    @Override
    protected void lazyLoad() {
        if (!isPrepared || !isVisible) {
            return;
        }
        // Each call that passes the guard starts a fresh task, and so sends a new request and
        // shows a new dialog.
        new ProductPropertyTask().execute();
    }

    // 网络请求
    private class ProductPropertyTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Results carried from doInBackground to onPostExecute. When the reply lacks the matching
         * key, productMark stays 1, mbPackTag and imeiCount stay 0, and talkScript stays null.
         */
        private LoadingDialog loadingDialog;
        private String mResultMsg;
        private String talkScript;
        private int mbPackTag;
        private int productMark = 1;
        private int imeiCount;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be dismissed by an outside touch. It is shown through the
            // activity's fragment manager, so getActivity must be non-null when the task starts.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request nests the product id under bizparams.data and the session values,
                // read from static MainActivity fields, under sysparams.
                JSONObject dataObj = new JSONObject();
                dataObj.put("productIds", productId);
                dataObj.put("reportCode", "FromAndroid");

                // 系统参数
                JSONObject sysParams = new JSONObject();
                sysParams.put("gsdm", MainActivity.gsdm);
                sysParams.put("platform", "003");
                sysParams.put("token", MainActivity.token);
                sysParams.put("userid", MainActivity.userId);

                JSONObject bizParams = new JSONObject();
                bizParams.put("data", dataObj);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "saleAssiQuery/wxReportProductProperty");
                jsonObject.put("bizparams", bizParams);
                jsonObject.put("sysparams", sysParams);

                // Any failure of the call or of the JSON parsing falls into the catch, and the
                // task returns false without a server message.
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success. For any other code, resultmsg is kept so
                // onPostExecute can show it.
                if (resultCode == 200) {
                    JSONObject returndata = json.getJSONObject("returndata");
                    JSONArray jsonArray = returndata.getJSONArray("data");
                    // Each element may carry any subset of the keys, and later elements overwrite
                    // earlier ones. For example, productMark 2 in the first element and 3 in the
                    // second leaves 3.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        if (obj.has("talkScript")) {
                            talkScript = obj.getString("talkScript");
                        }
                        if (obj.has("mbPackTag")){
                            mbPackTag = obj.getInt("mbPackTag");
                        }
                        if (obj.has("productMark")){
                            productMark = obj.getInt("productMark");
                        }
                        if (obj.has("imeiCount")){
                            imeiCount = obj.getInt("imeiCount");
                        }
                    }
                    // An empty data array still counts as success, with talkScript left null.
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
        protected void onPostExecute(Boolean success) {
            // The dialog is dismissed and isLoading is cleared before the isAdded check, so a
            // detached fragment still releases both.
            loadingDialog.dismiss();
            isLoading = false;
            if (!isAdded())
                return;
            if (success) {
                setRichText(talkScript);
                if (getActivity() != null){
                    // A non-zero mbPackTag hides the activity's button. The two counters are
                    // always copied, so the activity sees the defaults when the reply lacked them.
                    if (mbPackTag != 0 ){
                        ((ProductInfoActivity) getActivity()).hiddenButton();
                    }
                    ((ProductInfoActivity) getActivity()).productMark = productMark;
                    ((ProductInfoActivity) getActivity()).imeiCount = imeiCount;
                }
            } else {
                // With no server message, a short generic toast is shown; otherwise the server
                // text is shown for longer.
                if (TextUtils.isEmpty(mResultMsg))
                    BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
                else
                    BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * 使用 Glide 加载图片
     */
    private void setRichText(String talkScript) {
        // HtmlText parses the script and asks the loader below for each image. The rendered text
        // goes into tv_talkScript.
        HtmlText.from(talkScript)
                .setImageLoader(new HtmlImageLoader() {
                    @Override
                    public void loadImage(String url, final Callback callback) {
                        // Glide decodes the URL to a Bitmap and hands it to HtmlText's callback. A
                        // failure reports onLoadFailed, so HtmlText can show the error drawable
                        // instead.
                        Glide.with(FragmentParams.this.getActivity())
                                .load(url)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                        callback.onLoadComplete(resource);
                                    }

                                    @Override
                                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                        callback.onLoadFailed();
                                    }
                                });
                    }

                    @Override
                    public Drawable getDefaultDrawable() {
                        // Shown in the image's place while Glide is still loading it.
                        return ContextCompat.getDrawable(FragmentParams.this.getActivity(), R.mipmap.image_placeholder_loading);
                    }

                    @Override
                    public Drawable getErrorDrawable() {
                        return ContextCompat.getDrawable(FragmentParams.this.getActivity(), R.mipmap.image_placeholder_fail);
                    }

                    @Override
                    public int getMaxWidth() {
                        // Images are limited to the text view's visible width and, since fitWidth
                        // is true, scaled to fill it.
                        return getTextWidth();
                    }

                    @Override
                    public boolean fitWidth() {
                        return true;
                    }
                })
                .setOnTagClickListener(new OnTagClickListener() {
                    @Override
                    public void onImageClick(Context context, List<String> imageList, int position) {
                        // Opens the clicked image full size, passing only the URL at the tapped
                        // position.
                        Intent intent = new Intent(getActivity(), BigPictureActivity.class);
                        intent.putExtra("image", imageList.get(position));
                        startActivity(intent);
                    }

                    @Override
                    public void onLinkClick(Context context, String url) {
                    }
                })
                .into(tv_talkScript);
    }

    /**
     * 获取 TextView 可见的宽度
     */
    private int getTextWidth() {
        // Uses the screen width minus the text view's horizontal padding. For example, a 1080 px
        // screen with 32 px padding on each side gives 1016 px.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int roleTextWidth = dm.widthPixels - tv_talkScript.getPaddingLeft() - tv_talkScript.getPaddingRight();
        return roleTextWidth;
    }

}
