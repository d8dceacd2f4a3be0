/*
 * Lists members by name and phone number, inflating each row once and reusing it through a
 * ViewHolder tag. The phone text goes through BaseTools.replaceMobileWithStar with
 * MainActivity.canPhoneNumber, which is read each time a row is bound, so a change to that flag
 * shows on the next redraw. clear() empties the shared list and refreshes before the caller
 * refills it.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Member;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

/**
 * 会员列表：姓名、手机号
 */
public class MyVipAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The screen's listData itself; clear() empties it before a new query refills it.
     */
    private List<Member> data;

    public MyVipAdapter(Activity acty, List<Member> data) {
        this.data = data;
        inflater = LayoutInflater.from(acty);
    }

    public void clear() {
        // When the list is null nothing is cleared and no refresh is requested.
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Member getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // The row uses the item_installment_help layout, so the mobile number goes into the
            // view with id item_installment_tv_type.
            convertView = inflater.inflate(R.layout.item_installment_help, parent, false);
            holder.tv_name = (TextView) convertView.findViewById(R.id.item_installment_tv_name);
            holder.tv_mobile = (TextView) convertView.findViewById(R.id.item_installment_tv_type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Member member = data.get(position);
        holder.tv_name.setText(member.getMemberName());
        // The number is masked unless the user may see phone numbers, as on the order screens.
        holder.tv_mobile.setText(BaseTools.replaceMobileWithStar(member.getMobilePhone(), MainActivity.canPhoneNumber));
        return convertView;
    }

    class ViewHolder {
        TextView tv_name;
        TextView tv_mobile;
    }
}
