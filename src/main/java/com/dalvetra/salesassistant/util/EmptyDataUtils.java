/*
 * Attaches a shared empty-state layout to a list's parent and can swap its image and description.
 * The view returned by the inflate call is then passed to the list's setEmptyView.
 */
package com.dalvetra.salesassistant.util;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;

public class EmptyDataUtils
{

    public static void setEmptyData(Activity activity, ListView lv,boolean isIVNeedChange,boolean isDescNeedChange)
    {
        // With a root given, View.inflate attaches the layout to the list's parent, which must be
        // a ViewGroup, and returns that parent. Each call adds another copy of the layout.
        View emptyView=View.inflate(activity,R.layout.layout_empty,((ViewGroup)lv.getParent()));
        if(isIVNeedChange)
        {
            ImageView iv = (ImageView)emptyView.findViewById(R.id.empty_iv_empty);
            iv.setImageDrawable(ContextCompat.getDrawable(activity,R.mipmap.empty3));
        }
        if(isDescNeedChange)
        {
            TextView tv = (TextView) emptyView.findViewById(R.id.empty_tv_desc);
            tv.setText(R.string.empty_data_desc3);
        }
        lv.setEmptyView(emptyView);
    }
}
