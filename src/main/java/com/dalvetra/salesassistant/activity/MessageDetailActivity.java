/*
 * Shows one notice in detail. The header comes from the Notice passed in the intent. MsgDetailTask
 * then fetches the full content by bill id and type, renders it as HTML with images loaded through
 * Glide, and lists any attachments. Tapping an attachment downloads it into the disk cache on a
 * plain thread, or reuses a cached copy, and posts the outcome to handler, which opens a viewer on
 * the UI thread. The confirm button runs ChangeMsgStateTask, which marks the notice read using the
 * id that MsgDetailTask stored, then finishes the activity.
 */
package com.dalvetra.salesassistant.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.NoticeContentAttachAdapter;
import com.dalvetra.salesassistant.domain.Notice;
import com.dalvetra.salesassistant.domain.NoticeContent;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.CustomListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import me.wcy.htmltext.HtmlImageLoader;
import me.wcy.htmltext.HtmlText;
import me.wcy.htmltext.OnTagClickListener;

import org.json.JSONObject;

/**
 * This is registered as click and item-click listener, so those listener types come from
 * BaseActivity, as do tv_title and ibtn_back.
 */
public class MessageDetailActivity extends BaseActivity {

    private TextView tv_msg_title;

    private TextView tv_creater;

    private TextView tv_creatDate;

    private TextView tv_content;

    private Button btn_sure;

    /**
     * Notice id taken from the content reply in MsgDetailTask.onPostExecute and sent by
     * ChangeMsgStateTask to mark the notice read.
     */
    private String id;

    /**
     * billId and billType are copied from the intent's Notice in onCreate, and MsgDetailTask
     * builds its request from them.
     */
    private String billId;

    private String billType;

    private CustomListView lv_attach;

    private TextView tv_attach;

    private ProgressDialog mProgressDialog;

    /**
     * Destination of the current download; it is set before the worker thread starts and is read
     * inside that thread.
     */
    private File targetFile;
    /**
     * These are the what codes for handler messages; a success message carries the downloaded or
     * cached File in obj.
     */
    public static final int DOWNLOAD_SUCCESS = 1;
    public static final int DOWNLOAD_ERROR = 2;

    /**
     * Read state passed by the caller, or -1 when the extra is absent; only 0 makes
     * ChangeMsgStateTask return an isRead result.
     */
    private int readTag;

    /**
     * Bound to the thread that created the activity, so the download thread posts here to start
     * activities or show toasts.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD_SUCCESS:
                    //下载图片或文件成功 ，准备打开图片预览  或打开文件预览
                    File file = (File) msg.obj;
                    String filePath = file.getAbsolutePath();
                    // Picture files go to BigPictureActivity under "image", and every other file
                    // goes to ReadAttachmentActivity under "fileName", both as absolute paths.
                    if (BaseTools.isPicture(filePath)) {
                        Intent it = new Intent(MessageDetailActivity.this, BigPictureActivity.class);
                        it.putExtra("image", filePath);
                        startActivity(it);
                    } else {
                        Intent it = new Intent(MessageDetailActivity.this, ReadAttachmentActivity.class);
                        it.putExtra("fileName", filePath);
                        startActivity(it);
                    }
                    break;
                case DOWNLOAD_ERROR:
                    Toast.makeText(MessageDetailActivity.this, "文件加载失败", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        tv_title.setText("消息详情");
        Notice notice = (Notice) getIntent().getSerializableExtra("notice");
        readTag = getIntent().getIntExtra("readTag", -1);
        tv_msg_title = (TextView) findViewById(R.id.msg_dtl_tv_title);
        tv_creater = (TextView) findViewById(R.id.msg_dtl_tv_creater);
        tv_creatDate = (TextView) findViewById(R.id.msg_dtl_tv_date);
        tv_content = (TextView) findViewById(R.id.msg_dtl_tv_content);
        btn_sure = (Button) findViewById(R.id.msg_dtl_btn_sure);
        lv_attach = (CustomListView) findViewById(R.id.msg_dtl_lv_attach);
        tv_attach = (TextView) findViewById(R.id.msg_dtl_tv_attach);
        btn_sure.setOnClickListener(this);
        ibtn_back.setOnClickListener(this);
        lv_attach.setOnItemClickListener(this);
        tv_msg_title.setText(notice.getTitle());
        tv_creater.setText(notice.getCreaterName());
        tv_creatDate.setText(notice.getCreateTime());
        // The plain content is shown at once and is replaced by the HTML rendering from setContent
        // once the detail request succeeds.
        tv_content.setText(notice.getContent());
        billId = notice.getBillId();
        billType = notice.getBillType();
        // billId and billType must already be set here because the task's request reads those
        // fields; doInBackground ignores the id argument passed to execute.
        new MsgDetailTask().execute(notice.getId());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            finish();
        } else if (v.getId() == btn_sure.getId()) {
            new ChangeMsgStateTask().execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item is cast to BillAttachmentsBean, the element type of the list MsgDetailTask
        // handed to the adapter.
        NoticeContent.BillAttachmentsBean attachmentBean = (NoticeContent.BillAttachmentsBean) lv_attach.getItemAtPosition(position);
        String url = attachmentBean.getUrl();
        String fileName = attachmentBean.getName();
        downLoadFile(url, fileName);
    }

    /**
     * Renders the content string as HTML into tv_content, with inline images fetched by Glide and
     * image taps opening the full-size viewer.
     */
    public void setContent(String content) {

        // LinkMovementMethod lets the TextView deliver taps to the clickable spans HtmlText
        // creates for images and links.
        tv_content.setMovementMethod(LinkMovementMethod.getInstance());
        HtmlText.from(content)
                .setImageLoader(new HtmlImageLoader() {
                    @Override
                    public void loadImage(String url, final Callback callback) {
                        // No load is started for a finishing or destroyed activity; in that case
                        // the callback is never invoked and the placeholder stays.
                        if (isDestroy(MessageDetailActivity.this)) {
                            return;
                        }

                        Glide.with(MessageDetailActivity.this)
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
                        return ContextCompat.getDrawable(MessageDetailActivity.this, R.mipmap.image_placeholder_loading);
                    }

                    @Override
                    public Drawable getErrorDrawable() {
                        return ContextCompat.getDrawable(MessageDetailActivity.this, R.mipmap.image_placeholder_fail);
                    }

                    @Override
                    public int getMaxWidth() {
                        // Together with fitWidth returning true, images are scaled to the text
                        // area width.
                        return getTextWidth();
                    }

                    @Override
                    public boolean fitWidth() {
                        return true;
                    }
                })
                .setOnTagClickListener(new OnTagClickListener() {
                    @Override
                    public void onImageClick(Context context, List<String> imageUrlList, int position) {
                        Intent intent = new Intent(MessageDetailActivity.this, BigPictureActivity.class);
                        // Unlike the download path, this passes the image URL, not a local file
                        // path, under the same "image" key.
                        intent.putExtra("image", imageUrlList.get(position));// 传的是String类型
                        startActivity(intent);
                    }

                    // Link taps get no action here.
                    @Override
                    public void onLinkClick(Context context, String url) {
                    }
                })
                .into(tv_content);
    }

    /**
     * Screen width minus the view's horizontal padding, e.g. a 1080 px screen with 24 px padding
     * on each side gives 1032.
     */
    private int getTextWidth() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.widthPixels - tv_content.getPaddingLeft() - tv_content.getPaddingRight();
    }

    /**
     * Sends the read-notice request on a background thread; on success it may set an isRead result
     * and closes the screen.
     */
    private class ChangeMsgStateTask extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("readUserId", MainActivity.userId);
                obj1.put("reportCode", "FromAndroid");
                JSONObject obj4 = new JSONObject();
                // The id sent is the one MsgDetailTask stored from the server's reply, and the
                // head carries readTag 1.
                obj4.put("id", id);
                obj4.put("readTag", 1);
                obj1.put("head", obj4);

                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                // The request envelope is {requrl, bizparams: {data: ...}, sysparams: ...}; both
                // tasks send the same sysparams block.
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "notice/readNotice");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String res = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(res);
                int resultCode = json.getInt("resultcode");
                // Only resultcode 200 counts as success; otherwise resultmsg is kept for the
                // toast. Network, parse or missing-key exceptions reach the catch with mResultMsg
                // still null.
                if (resultCode == 200) {
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // The result is set only when the caller passed readTag 0; with any other value,
                // including the -1 default, the activity just finishes.
                if (readTag == 0) {
                    Intent it = new Intent();
                    it.putExtra("isRead", true);
                    setResult(1, it);
                }
                finish();
            } else {
                // Without a server message a short generic error toast is shown; a server message
                // is shown as a long toast.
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

    /**
     * Fetches the full notice by bill id and type, then renders its HTML content and attachment
     * list on the UI thread.
     */
    private class MsgDetailTask extends AsyncTask<String, Void, Boolean> {
        private String mResultMsg;
        private NoticeContent notice;


        @Override
        protected Boolean doInBackground(String... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("billId", billId);
                obj1.put("billType", billType);
                obj1.put("readUserId", MainActivity.userId);
                obj1.put("reportCode", "FromAndroid");

                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "notice/getNoticeContent");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);

                String res = OkHttpUtils.post(1, jsonObject.toString());

                JSONObject json = new JSONObject(res);
                int resultCode = json.getInt("resultcode");
                if (resultCode == 200) {
                    // The notice sits at returndata.data and is mapped to NoticeContent with Gson.
                    JSONObject obj = json.getJSONObject("returndata").getJSONObject("data");
                    notice = GsonUtils.gsonToBean(obj.toString(), NoticeContent.class);
                    return true;
                }
                mResultMsg = json.getString("resultmsg");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                // Storing the id here is what gives ChangeMsgStateTask a value to send.
                id = notice.getId();
                setContent(notice.getContent());
                List<NoticeContent.BillAttachmentsBean> billAttachments = notice.getBillAttachments();
                // The attachment label and adapter are set only for a non-empty list; otherwise
                // both stay as the layout leaves them.
                if (billAttachments != null && !billAttachments.isEmpty()) {
                    NoticeContentAttachAdapter adapter = new NoticeContentAttachAdapter(MessageDetailActivity.this, billAttachments);
                    lv_attach.setAdapter(adapter);
                    tv_attach.setVisibility(View.VISIBLE);
                }
            } else {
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

    /**
     * 下载图片或文件
     *
     * @param path
     */
    private void downLoadFile(final String path, final String fileName) {
        // Both files are built from the same getDiskCacheDir result so their canonical paths can
        // be compared.
        File cacheDir = new File(BaseTools.getDiskCacheDir(this), "");
        File target = new File(BaseTools.getDiskCacheDir(this), fileName);
        // A name that resolves outside the cache directory is refused with the error toast and
        // nothing is downloaded.
        if (!isInsideDir(cacheDir, target)) {
            handler.sendEmptyMessage(DOWNLOAD_ERROR);
            return;
        }
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The dialog cannot be dismissed by the user; the worker thread closes it when it
        // finishes.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        targetFile = target;
        new Thread() {
            @Override
            public void run() {
                File cachedFile = new File(targetFile.getAbsolutePath());
                // A file already cached under this name is reused without any network request.
                if (cachedFile.exists()) {
                    Message msg = Message.obtain();
                    msg.obj = cachedFile;
                    msg.what = DOWNLOAD_SUCCESS;
                    handler.sendMessage(msg);
                    mProgressDialog.dismiss();
                } else {
                    // downLoad updates the dialog's progress while it reads and returns null on
                    // failure, which becomes a DOWNLOAD_ERROR message.
                    File downloadfile = downLoad(path, targetFile.getAbsolutePath(),
                            mProgressDialog);
                    Message msg = Message.obtain();
                    if (downloadfile != null) {
                        msg.obj = downloadfile;
                        msg.what = DOWNLOAD_SUCCESS;
                    } else {
                        msg.what = DOWNLOAD_ERROR;
                    }
                    handler.sendMessage(msg);
                    mProgressDialog.dismiss();
                }
            }

        }.start();
    }

    /**
     * 下载服务器中的文件
     *
     * @param serverPath      文件的地址
     * @param savedFilePath   要下载到手机上面的路径
     * @param mProgressDialog 指针p
     * @return
     */
    public static File downLoad(String serverPath, String savedFilePath,
                                ProgressDialog mProgressDialog) {
        // Opens the URL and streams the body straight into savedFilePath. It returns the file only
        // when the status is 200 and the copy completes.
        File file = null;
        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // 访问服务器中的资源
            URL url = new URL(serverPath);
            conn = (HttpURLConnection) url.openConnection();
            // A 5000 ms timeout for the connect and for each read, so a server that stops sending
            // ends in the null return and the progress dialog closes.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // 下载过程中
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) { // 获取服务器返回过来的流
                // The content length is the progress maximum and progress counts bytes, e.g. reads
                // of 1024, 1024 and 952 bytes give 1024, 2048 and 3000 against a max of 3000.
                int max = conn.getContentLength();
                mProgressDialog.setMax(max);
                is = conn.getInputStream();
                // 将获取到的资源转成文件
                file = new File(savedFilePath);
                fos = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len = -1;
                int total = 0;
                // read may return fewer than 1024 bytes, so only len bytes are written each time.
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                    total += len;
                    // 不断的获取文件下载到的大小并且给指针设置进度
                    mProgressDialog.setProgress(total);
                }
                fos.flush();
                fos.close();
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Deleting the partial file keeps downLoadFile's existence check from later treating
            // it as a complete cached copy.
            if (file != null) {
                file.delete();
            }
            file = null;
        } finally {
            // The finally block closes whatever is still open when an exception skipped the closes
            // inside the try.
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException ignored) {
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Null when the status was not 200 or any step threw; in the non-200 case no file is
        // created.
        return file;
    }

    /**
     * Compares canonical paths with a trailing separator, e.g. base /c/cache accepts
     * /c/cache/a.pdf but rejects /c/cache2/a.pdf and a name like ../a.pdf that resolves to
     * /c/a.pdf.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the directory.
            return false;
        }
    }

    public static boolean isDestroy(Activity activity) {
        // Activity.isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so older devices check
        // only null and isFinishing.
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    }
}
