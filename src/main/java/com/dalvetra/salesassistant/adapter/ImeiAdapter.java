/*
 * Binds a list of ImeiInventory records to rows of the item_imei layout, one row per record, for
 * an AdapterView. The constructor keeps a reference to the caller's list, so clear() empties that
 * same list object. getView inflates a row only when no recycled view is offered. It caches the
 * row's child views in a ViewHolder kept as the row tag, then fills every field from the record at
 * that position. Each row's ordering button opens one of two ordering screens, chosen by
 * BaseTools.isOldErp(), and passes the record's imei1.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.OrderingActivity;
import com.dalvetra.salesassistant.activity.OrderingActivity2;
import com.dalvetra.salesassistant.domain.ImeiInventory;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.List;

/**
 * imei列表adapter
 *
 */
public class ImeiAdapter extends BaseAdapter {

    private List<ImeiInventory> data;
    private LayoutInflater inflater;
    /**
     * The activity is used both to build the inflater and to start the ordering screen from a
     * row's button.
     */
    private Activity         acty;

    public ImeiAdapter(Activity acty, List<ImeiInventory> data) {
        this.data = data;
        this.acty = acty;
        inflater = LayoutInflater.from(acty);
    }

    /**
     * Empties the held list in place and refreshes the view; does nothing when the list is null.
     */
    public void clear() {
        if (data != null) {
            data.clear();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the view shows nothing instead of failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public ImeiInventory getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position, so ids change whenever rows are inserted or removed
        // above it.
        return position;
    }

    /**
     * Holds one row's child views; it is stored as the row's tag so a recycled row is refilled
     * without looking its views up again.
     */
    class ViewHolder {
        TextView tv_imei;
        TextView tv_name;
        TextView tv_originSupplier;
        TextView tv_purUnitPrice;
        TextView tv_currentWarehouse;
        TextView tv_costPrice;
        TextView tv_totalStockAge;
        TextView tv_currStockAge;
        TextView tv_overStockAge;
        TextView tv_imeiStatus;

        Button   btn_ordering;

        LinearLayout llyt_overStockAge;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A new row is inflated and its views looked up once; a recycled row brings its holder
        // back through getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView = inflater.inflate(R.layout.item_imei, null);

            viewHolder.tv_imei = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_imei);
            viewHolder.tv_name = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_name);
            viewHolder.tv_currentWarehouse = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_current_warehouse);
            viewHolder.tv_purUnitPrice = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_purchase_price);
            viewHolder.tv_costPrice = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_cost_price);
            viewHolder.tv_totalStockAge = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_total_stock_age);
            viewHolder.tv_currStockAge = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_current_stock_age);
            viewHolder.tv_overStockAge = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_over_stock_age);

            viewHolder.btn_ordering = (Button) convertView
                    .findViewById(R.id.item_imei_btn_ordering);

            viewHolder.llyt_overStockAge = (LinearLayout) convertView
                    .findViewById(R.id.item_imei_llyt_over_stock_age);
            viewHolder.tv_originSupplier = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_origin_supplier);

            viewHolder.tv_imeiStatus = (TextView) convertView
                    .findViewById(R.id.item_imei_tv_imei_status);

            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final ImeiInventory imeiInventory = data.get(position);
        final String imei = imeiInventory.getImei();
        final String imei1 = imeiInventory.getImei1();
        // Builds the IMEI text. An empty imei clears the field, and an empty imei1 shows imei
        // alone. An imei1 already inside imei is not repeated. For imei "A1" and imei1 "B2" the
        // row shows "A1,B2".
        if(TextUtils.isEmpty(imei)){
            viewHolder.tv_imei.setText(null);
        }else if(TextUtils.isEmpty(imei1)){
            viewHolder.tv_imei.setText(imei);
        }else {
            if(imei.contains(imei1)){
                viewHolder.tv_imei.setText(imei);
            }else{
                viewHolder.tv_imei.setText(imei + "," + imei1);
            }
        }
        viewHolder.tv_name.setText(imeiInventory.getProductFullName());
        viewHolder.tv_currentWarehouse.setText(imeiInventory.getWarehouseName());
        // Appending "" turns the number into text; a bare int passed to setText would be read as a
        // string resource id.
        viewHolder.tv_totalStockAge.setText(imeiInventory.getTotalInventoryAge() + "");
        viewHolder.tv_currStockAge.setText(imeiInventory.getCurrentInventoryAge() + "");
        viewHolder.tv_overStockAge.setText(imeiInventory.getExceedStockage() + "");
        viewHolder.tv_originSupplier.setText(imeiInventory.getOriginSupplierName());

        viewHolder.tv_imeiStatus.setText(imeiInventory.getImeiStatus());

        // A missing price shows "~". Otherwise the value goes through doubleValue() and
        // ArithUtils.format4 with 2 as its first argument, behind a yuan sign. The cost price
        // below follows the same rule.
        if(imeiInventory.getPurUnitPrice() == null) {
            viewHolder.tv_purUnitPrice.setText("~");
        } else {
            viewHolder.tv_purUnitPrice.setText("￥"
                    + ArithUtils.format4(2, imeiInventory.getPurUnitPrice().doubleValue()));
        }

        if(imeiInventory.getCostUnit() == null) {
            viewHolder.tv_costPrice.setText("~");
        } else {
            viewHolder.tv_costPrice.setText("￥"
                    + ArithUtils.format4(2, imeiInventory.getCostUnit().doubleValue()));
        }

        //旧版ERP不显示超龄库存
        if(BaseTools.isOldErp()) {
            viewHolder.llyt_overStockAge.setVisibility(View.GONE);
        }

        // A new listener is set on every bind, so a recycled button always acts on the record its
        // row now shows; imei and imei1 are captured as finals for this.
        viewHolder.btn_ordering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                // The target screen is chosen when the button is tapped, not when the row is
                // bound.
                if(BaseTools.isOldErp()) {
                    it = new Intent(acty, OrderingActivity2.class);
                } else {
                    it = new Intent(acty, OrderingActivity.class);
                }

                //下单页面使用imei1
                it.putExtra("imei", imei1);
                // The extra's key is "imei" but its value is imei1, which can be empty even when
                // the row shows an IMEI.
                acty.startActivity(it);
            }
        });

        return convertView;
    }

}
