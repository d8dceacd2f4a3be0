/*
 * Backs a grid of picked file Uris for AttachmentUploadActivity, with one add tile after the files
 * until nine are held. Each file cell shows only the last path segment of its Uri, over a file
 * background. Tapping the add tile checks camera and storage permission on API 23 and later. With
 * permission it calls the activity's selectFile; without it, it requests the permissions. A delete
 * badge removes that entry from the activity's list and redraws the grid.
 */
package com.dalvetra.salesassistant.adapter;

import android.Manifest;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AttachmentUploadActivity;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.SquareFrameLayout;

import java.util.List;

/**
 * 上传多个文件后列表的适配器
 */
public class AttachmentFileAdapter extends BaseAdapter {

    private AttachmentUploadActivity activity;
    /**
     * This is the list passed in by the activity, not a copy, so deleting here changes it for the
     * activity too.
     */
    private List<Uri> mData;
    private LayoutInflater layoutInflater;
    private int status;

    public AttachmentFileAdapter(AttachmentUploadActivity context, List<Uri> mData) {
        this.activity = context;
        this.mData = mData;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // The count is files plus one add tile, capped so that nine files give nine cells and no
        // add tile. For example, 4 files give 5 cells.
        return mData.size() != 9 ? mData.size() + 1 : 9;  //不超过9个文件
    }

    @Override
    public Object getItem(int i) {
        // Valid only for file positions; the add tile position has no entry in the list.
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row and holder are made on every call, so text, background and listeners are all
        // reassigned below.
        final ViewHolder viewHolder = new ViewHolder();
        convertView = layoutInflater.inflate(R.layout.item_select_file, null);
        viewHolder.parentView = (SquareFrameLayout) convertView.findViewById(R.id.item_select_container);
        viewHolder.tv = (TextView) convertView.findViewById(R.id.item_select_photo_tv);
        viewHolder.ibtn_del = (ImageView) convertView.findViewById(R.id.item_select_photo_ibtn_del);
        convertView.setTag(viewHolder);

        viewHolder.ibtn_del.setVisibility(View.GONE);

        if (position == mData.size()) {  //上传区域
        	// The add tile clears any text and shows the add-file background.
        	viewHolder.tv.setText(null);
        	viewHolder.tv.setBackgroundResource(R.mipmap.ic_select_add_file2);
            viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // From API 23 runtime permissions are checked before selectFile; older
                    // versions call selectFile directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!PermissionUtils.checkSelectPhotoPermission(activity)) {
                            // If the check fails, the permissions are requested with request code
                            // 1 and selectFile is not reached on this tap.
                            PermissionUtils.requestPermissions(activity, new String[]{Manifest
                                    .permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        } else {
                            activity.selectFile();
                        }
                    } else {
                        activity.selectFile();
                    }
                }
            });

        } else {  //文件展示区域
        	// The short name is everything after the last slash of the Uri string. For example,
        	// "files/report.pdf" shows "report.pdf". A string with no slash gives lastIndexOf -1,
        	// so substring starts at 0 and the whole string is shown.
        	String name = mData.get(position).toString();
        	int start=name.lastIndexOf("/");
        	int end=name.length();
        	String shortName=name.substring(start+1,end);
        	viewHolder.tv.setText(shortName);
            // File cells drop the container's click listener, leaving the delete badge as the only
            // tap target.
            viewHolder.parentView.setOnClickListener(null);
            viewHolder.tv.setBackgroundResource(R.mipmap.ic_select_add_file3);

            if (position < mData.size()) {
                viewHolder.ibtn_del.setVisibility(View.VISIBLE);
                viewHolder.ibtn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Removes the index captured at bind time. notifyDataSetChanged then
                        // rebinds all cells so later files move up and, when the count drops below
                        // nine, the add tile returns.
                        mData.remove(position);
                        notifyDataSetChanged();
                    }
                });
            } else {
                viewHolder.ibtn_del.setVisibility(View.GONE);
                viewHolder.ibtn_del.setOnClickListener(null);
            }

        }
        return convertView;
    }

    private class ViewHolder {
        SquareFrameLayout parentView;
        TextView tv;
        ImageView ibtn_del;
    }
}
