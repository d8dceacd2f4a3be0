/*
 * Stand-in for Android-PickerView (com.bigkoo.pickerview), which is not served.
 * Written from the calls this app makes; it holds only those members and is not the library.
 */
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.contrarywind.interfaces.IPickerViewData;

import java.util.ArrayList;
import java.util.List;

/**
 * A linked picker of up to three levels, shown as a dialog with one list per level side by side.
 * Choosing in a level refills the levels after it from its position; the confirm button hands
 * the three chosen positions to the listener.
 */
public class OptionsPickerView<T> {

    private final Context mContext;
    private final OnOptionsSelectListener mListener;
    private final String mTitleText;
    private final Integer mDividerColor;
    private final Integer mTextColor;
    private final int mTextSize;

    private List<T> mOptions1;
    private List<List<T>> mOptions2;
    private List<List<List<T>>> mOptions3;
    private final int[] mSelected = new int[3];
    private final ListView[] mLists = new ListView[3];

    public OptionsPickerView(Context context, OnOptionsSelectListener listener, String titleText,
                             Integer dividerColor, Integer textColor, int textSize) {
        mContext = context;
        mListener = listener;
        mTitleText = titleText;
        mDividerColor = dividerColor;
        mTextColor = textColor;
        mTextSize = textSize;
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        mOptions1 = options1;
        mOptions2 = options2;
        mOptions3 = options3;
    }

    public void show() {
        // This stub lays the levels out as plain ListViews side by side inside an AlertDialog,
        // unlike Android-PickerView, which shows each level as a scrolling wheel in its own picker
        // layout. So only the chosen positions and the text size and colour settings carry over,
        // not the look.
        LinearLayout content = new LinearLayout(mContext);
        content.setOrientation(LinearLayout.HORIZONTAL);
        int levels = mOptions3 != null ? 3 : mOptions2 != null ? 2 : 1;
        for (int level = 0; level < levels; level++) {
            final int current = level;
            ListView list = new ListView(mContext);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            if (mDividerColor != null) {
                list.setDivider(new ColorDrawable(mDividerColor));
                list.setDividerHeight(1);
            }
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mSelected[current] = position;
                    for (int next = current + 1; next < mLists.length; next++) {
                        mSelected[next] = 0;
                    }
                    fill(current + 1);
                }
            });
            mLists[level] = list;
            content.addView(list, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        mSelected[0] = mSelected[1] = mSelected[2] = 0;
        fill(0);
        new AlertDialog.Builder(mContext)
                .setTitle(mTitleText)
                .setView(content)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null && mOptions1 != null && !mOptions1.isEmpty()) {
                            mListener.onOptionsSelect(mSelected[0], mSelected[1], mSelected[2], content);
                        }
                    }
                })
                .show();
    }

    /** Fills the list of this level and the levels after it from the positions chosen before. */
    private void fill(int level) {
        for (int l = level; l < mLists.length; l++) {
            if (mLists[l] == null) {
                return;
            }
            List<?> items = itemsOf(l);
            List<String> texts = new ArrayList<>();
            if (items != null) {
                for (Object item : items) {
                    texts.add(item instanceof IPickerViewData
                            ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item));
                }
            }
            mLists[l].setAdapter(new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_single_choice, texts) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView view = (TextView) super.getView(position, convertView, parent);
                    if (mTextSize > 0) {
                        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTextSize);
                    }
                    if (mTextColor != null) {
                        view.setTextColor(mTextColor);
                    }
                    return view;
                }
            });
            if (!texts.isEmpty()) {
                mLists[l].setItemChecked(mSelected[l], true);
            }
        }
    }

    private List<?> itemsOf(int level) {
        if (level == 0) {
            return mOptions1;
        }
        if (level == 1) {
            return mOptions2 != null && mSelected[0] < mOptions2.size() ? mOptions2.get(mSelected[0]) : null;
        }
        if (mOptions3 == null || mSelected[0] >= mOptions3.size()) {
            return null;
        }
        List<List<T>> cities = mOptions3.get(mSelected[0]);
        return mSelected[1] < cities.size() ? cities.get(mSelected[1]) : null;
    }
}
