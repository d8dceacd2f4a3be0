/*
 * Shows a local file inside a TbsReaderView that fills the read_attachment_container layout.
 * onCreate builds the reader view, onStart opens the path passed in the fileName extra, and
 * onDestroy stops the reader.
 */
package com.dalvetra.salesassistant.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.util.BaseTools;
import com.tencent.mm.opensdk.utils.Log;
import com.tencent.smtt.sdk.TbsReaderView;

import java.io.File;

/**
 * 附件预览
 */
public class ReadAttachmentActivity extends BaseActivity implements TbsReaderView.ReaderCallback {

    private TbsReaderView mTbsReaderView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_attachment);

        tv_title = findViewById(R.id.common_tv_title);
        ibtn_back = findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);

        mTbsReaderView = new TbsReaderView(this, this);
        LinearLayout rootRl = findViewById(R.id.read_attachment_container);
        rootRl.addView(mTbsReaderView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View v) {
        // Only the back button is given this listener, so any click here closes the screen.
        super.onClick(v);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so the file is opened again each time the screen returns to the
        // foreground.
        String fileName = getIntent().getStringExtra("fileName");
        displayFile(fileName);
    }

    @Override
    public void onCallBackAction(Integer integer, Object o, Object o1) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mTbsReaderView.onStop();
    }

    private void displayFile(String fileName) {
        // The reader gets a scratch folder under the disk cache directory. If creating it fails,
        // the failure is only logged and opening still goes ahead.
        String tbsReaderTemp = BaseTools.getDiskCacheDir(this) + File.separator + "TbsReaderTemp";
        File tbsReaderTempFile = new File(tbsReaderTemp);
        if (!tbsReaderTempFile.exists()) {
            boolean mkdir = tbsReaderTempFile.mkdir();
            if (!mkdir) {
                Log.d("print", "创建/TbsReaderTemp失败！！！！！");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString("filePath", fileName);
        bundle.putString("tempPath", tbsReaderTemp);
        // preOpen receives the extension from getFileType; openFile runs only when preOpen returns
        // true, otherwise no file is opened.
        boolean result = mTbsReaderView.preOpen(getFileType(fileName), false);
        if (result) {
            mTbsReaderView.openFile(bundle);
        }
    }

    /**
     * 获取文件类型
     *
     * @param path 文件路径
     * @return 文件类型
     */
    private String getFileType(String path) {
        // Returns the text after the last dot, so report.v2.pdf gives pdf. A null or empty path,
        // or one with no dot, gives an empty string.
        String str = "";
        if (TextUtils.isEmpty(path)) {
            return str;
        }
        int i = path.lastIndexOf('.');
        if (i <= -1) {
            return str;
        }
        str = path.substring(i + 1);
        return str;
    }
}
