/*
 * Backs a grid of picked image Uris for AttachmentUploadActivity, with one extra add tile after
 * the images until the list holds nine. The activity supplies the list, and this adapter removes
 * from that same list when a delete badge is tapped, then redraws. Tapping the add tile on API 23
 * and later first checks camera and storage permission through PermissionUtils. With permission it
 * calls the activity's selectPhoto; without it, it requests the permissions. Image tiles are
 * loaded with Glide and center-cropped.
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

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AttachmentUploadActivity;
import com.dalvetra.salesassistant.util.PermissionUtils;
import com.dalvetra.salesassistant.widget.SquareFrameLayout;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 上传多张图片后列表的适配器
 */
public class AttachmentAdapter extends BaseAdapter {

    private AttachmentUploadActivity activity;
    /**
     * The caller's own list object is stored, so removals made here also change the activity's
     * data.
     */
    private List<Uri> mData;
    private LayoutInflater layoutInflater;
    private int status;

    public AttachmentAdapter(AttachmentUploadActivity context, List<Uri> mData) {
        this.activity = context;
        this.mData = mData;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // One cell more than the image count leaves room for the add tile, and at exactly nine the
        // add tile is dropped. For example, 3 images give 4 cells and 9 images give 9.
        return mData.size() != 9 ? mData.size() + 1 : 9;  //不超过9张图片
    }

    @Override
    public Object getItem(int i) {
        // Only image positions have a backing Uri; the add tile position has none in the list.
        return mData.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row and builds a new holder, replacing the incoming
        // convertView, so every listener and visibility below is set from scratch.
        final ViewHolder viewHolder = new ViewHolder();
        convertView = layoutInflater.inflate(R.layout.item_select_photo, null);
        viewHolder.parentView = (SquareFrameLayout) convertView.findViewById(R.id.item_select_container);
        viewHolder.iv = (ImageView) convertView.findViewById(R.id.item_select_photo_iv);
        viewHolder.ibtn_del = (ImageView) convertView.findViewById(R.id.item_select_photo_ibtn_del);
        convertView.setTag(viewHolder);

        // The badge starts hidden, and only image tiles turn it back on.
        viewHolder.ibtn_del.setVisibility(View.GONE);

        // The position just past the last image is the add tile.
        if (position == mData.size()) {  //上传区域
            viewHolder.iv.setImageResource(R.mipmap.ic_select_photo);
            viewHolder.parentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runtime permissions are checked only from API 23; older devices go straight
                    // to selectPhoto.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!PermissionUtils.checkSelectPhotoPermission(activity)) {
                            // Without the permission this tap asks for CAMERA and
                            // WRITE_EXTERNAL_STORAGE with request code 1 and does not open the
                            // picker.
                            PermissionUtils.requestPermissions(activity, new String[]{Manifest
                                    .permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                        } else {
                            activity.selectPhoto();
                        }
                    } else {
                        activity.selectPhoto();
                    }
                }
            });

        } else {  //图片展示区域
            // Image tiles clear the container's click listener, so only the delete badge reacts on
            // them.
            viewHolder.parentView.setOnClickListener(null);
            Glide.with(activity)
                    .load(mData.get(position))
                    .centerCrop()
                    .into(viewHolder.iv);

            if (position < mData.size()) {
                viewHolder.ibtn_del.setVisibility(View.VISIBLE);
                viewHolder.ibtn_del.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position was captured when this row was bound. Removing it shifts later
                        // images down, and notifyDataSetChanged rebinds every row with fresh
                        // indexes. Going from 9 images to 8 keeps getCount at 9, with the last
                        // cell now the add tile.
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
        ImageView iv;
        ImageView ibtn_del;
    }
}
