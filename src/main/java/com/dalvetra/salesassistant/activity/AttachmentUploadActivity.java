/*
 * Collects image and file attachments in two grids and returns them to the caller. onCreate fills
 * imageDataList and otherDataList from the "uris" extra, sorting each FileUri by whether its type
 * is 0. On Android M and later it also asks for camera and storage permissions and closes the page
 * if they are refused. selectPhoto opens the Matisse picker and selectFile opens the system
 * content picker; onActivityResult appends what comes back to the matching list and refreshes its
 * adapter. The confirm button turns both lists back into FileUri entries, images first, and
 * finishes with that result.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.AttachmentAdapter;
import com.dalvetra.salesassistant.adapter.AttachmentFileAdapter;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FileSizeUtils;
import com.dalvetra.salesassistant.util.FileUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user collect up to 9 images plus any number of other files. Both are returned as
 * FileUri entries, type 0 for images and 1 for files, under result code ATTACHMENT_RESULT_OK.
 */
public class AttachmentUploadActivity extends BaseActivity {
    /**
     * Request codes that onActivityResult uses to tell the Matisse result from the file picker
     * result.
     */
    private static int REQUEST_CODE_CHOOSE = 10;
    private static int FILE_SELECT_REQUEST_CODE = 11;


    private GridView gv_photo;
    private GridView gv_file;
    private AttachmentAdapter photoAdapter;
    private AttachmentFileAdapter fileAdapter;

    /**
     * These lists are handed to photoAdapter and fileAdapter, so changes here show once
     * notifyDataSetChanged is called.
     */
    private List<Uri> imageDataList = new ArrayList<>();
    private List<Uri> otherDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_attachment_upload);

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        tv_title.setText("附件上传");

        Button btn_confirm = (Button) findViewById(R.id.attachment_upload_btn_confirm);
        gv_photo = (GridView) findViewById(R.id.attachment_upload_gv);
        gv_file = (GridView) findViewById(R.id.attachment_upload_gv_file);
        btn_confirm.setOnClickListener(this);

        // 添加适配器
        photoAdapter = new AttachmentAdapter(this, imageDataList);
        gv_photo.setAdapter(photoAdapter);
        fileAdapter = new AttachmentFileAdapter(this, otherDataList);
        gv_file.setAdapter(fileAdapter);

        // 动态申请权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final int REQUEST_CODE_CONTACT = 101;
            // The whole set is requested if any one is missing, and the answer arrives in
            // onRequestPermissionsResult under code 101.
            String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // 检查是否拥有该权限
            for (String str : PERMISSIONS) {
                if (this.checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
                    // 如果有一个未同意，则申请这些权限
                    this.requestPermissions(PERMISSIONS, REQUEST_CODE_CONTACT);
                    break;
                }
            }
        }
        // Incoming entries are split by type so that the caller's earlier picks reappear: type 0
        // is an image, and any other value is a file.
        ArrayList<FileUri> totalLists = getIntent().getParcelableArrayListExtra("uris");
        if (totalLists != null) {
            ArrayList<Uri> imageUris = new ArrayList<>();
            ArrayList<Uri> otherUris = new ArrayList<>();
            for (FileUri fileUri : totalLists) {
                int fileType = fileUri.getFileType();
                Uri uri = fileUri.getUri();
                // 0为图片,其余为其他文件
                if (fileType == 0) {
                    imageUris.add(uri);
                } else {
                    otherUris.add(uri);
                }
            }
            if (imageUris.size() != 0) {
                imageDataList.addAll(imageUris);
                photoAdapter.notifyDataSetChanged();
            }
            if (otherUris.size() != 0) {
                otherDataList.addAll(otherUris);
                fileAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 101:
                // Only the first two results, camera and read storage, are checked, and refusing
                // either one closes the page.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    Log.i("info", "授权拍照成功");
                } else {
                    Toast.makeText(this, "请授权拍照，读写功能！", Toast.LENGTH_SHORT).show();
                    finish();//如果没同意则关闭当前页面
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.attachment_upload_btn_confirm) {
            // Images come first with type 0, then files with type 1, matching the split done in
            // onCreate.
            List<FileUri> totalLists = new ArrayList<>();
            for (Uri uri : imageDataList) {
                totalLists.add(new FileUri(0, uri));
            }
            for (Uri uri : otherDataList) {
                totalLists.add(new FileUri(1, uri));
            }
            Intent it = new Intent();
            // The cast holds because totalLists is built as an ArrayList.
            it.putParcelableArrayListExtra("uris", (ArrayList<? extends Parcelable>) totalLists);
            setResult(Constants.ATTACHMENT_RESULT_OK, it);
            finish();
        }
    }

    public void selectPhoto() {
        // Caps the picker at the remaining image slots; for example, with 4 images already chosen,
        // 5 more can be picked.
        int maxSelectable = 9 - imageDataList.size();
        Matisse.from(this)
               .choose(MimeType.of(MimeType.JPEG, MimeType.PNG))
               .countable(true)
               .maxSelectable(maxSelectable)
               .capture(true)
               .captureStrategy(new CaptureStrategy(true, "com.dalvetra.salesassistant.fileprovider"))
               .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
               .thumbnailScale(0.85f)
               .theme(R.style.Matisse_Zhihu)
               .imageEngine(new GlideEngine())
               .forResult(REQUEST_CODE_CHOOSE);
    }

    public void selectFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any MIME type is offered, and CATEGORY_OPENABLE limits the choice to items that can be
        // opened as a stream.
        intent.setType("*/*");
        startActivityForResult(intent, FILE_SELECT_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker may return no Intent, and that case is ignored for both request
        // codes.
        if (data != null) {
            if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK) {
                List<Uri> mSelected = Matisse.obtainResult(data);
                if (mSelected != null) {
                    // The content URIs returned by Matisse are added as they are.
                    imageDataList.addAll(mSelected);
                    photoAdapter.notifyDataSetChanged();
                    Log.d("Matisse", "mSelected: " + mSelected);
                }
            } else if (requestCode == FILE_SELECT_REQUEST_CODE && resultCode == RESULT_OK) {
                // 得到uri，后面就是将uri转化成file的过程。
                Uri uri = data.getData();
                String path = null;
                try {
                    // When getPath throws, path stays null, so the empty-path toast below is shown
                    // as well.
                    path = FileUtils.getPath(this, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "此目录下文件无法选择，请选择其他文件下文件！", Toast.LENGTH_SHORT).show();
                }
                if (TextUtils.isEmpty(path)) {
                    Toast.makeText(this, "此文件无法选择，请选择其他文件！", Toast.LENGTH_SHORT).show();
                } else if (FileSizeUtils.getFileOrFilesSize(path, 3) > 50){
                    Toast.makeText(this, "请选择50M以下的文件！", Toast.LENGTH_SHORT).show();
                } else {
                    // The file is stored as a URI parsed from the resolved path, not as the
                    // picker's own URI.
                    otherDataList.add(Uri.parse(path));
                    fileAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
