/*
 * Binds a list of Order records to rows of the item_my_order layout and wires each row's buttons
 * to follow-up screens, confirmation dialogs or a print event. The endTag given to the constructor
 * picks one of three row styles (0, 1 or any other value), each with its own icons and captions.
 * orderType (compared with 1 and 2), BaseTools.isOldErp() and the order's bill type decide which
 * action buttons are made visible. Button clicks either start an activity from the host
 * FragmentActivity, show a PromptDialog carrying endTag and the row position, or post a print
 * request on the default EventBus.
 */
package com.dalvetra.salesassistant.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.CreateQRCodeActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.OrderModifyActivity;
import com.dalvetra.salesassistant.activity.OrderModifyActivity2;
import com.dalvetra.salesassistant.activity.ReceiptMoneyUpdateActivity;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.Order;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.widget.PromptDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 单据适配器
 */
public class OrderAdapter extends BaseAdapter {
    /**
     * Holds the caller's list reference, not a copy, so clear() also empties the list the caller
     * passed in.
     */
    private List<Order> data;
    private LayoutInflater inflater;
    private FragmentActivity acty;
    /**
     * Read in getView to pick the row style and also forwarded unchanged in every intent and
     * PromptDialog, so its meaning must stay consistent with those screens.
     */
    private int endTag;
    /**
     * Stored boxed, but the constructor takes an int, so it is never null and the == 1 and == 2
     * comparisons unbox safely.
     */
    private Integer orderType;

    public OrderAdapter(int endTag, int orderType, FragmentActivity acty, List<Order> data) {
        this.acty = acty;
        this.data = data;
        inflater = LayoutInflater.from(acty);
        this.endTag = endTag;
        this.orderType = orderType;
    }

    /**
     * Empties the shared list in place and refreshes the list view; with a null list nothing
     * happens.
     */
    public void clear() {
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
    public Order getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an id names a different order once the list changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row is inflated and its views looked up only once; recycled rows get their cached
        // ViewHolder back from the view tag.
        if (null == convertView) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_my_order, null);

            viewHolder.iv_label = convertView.findViewById(R.id.item_order_iv_label);
            viewHolder.iv_semicircle = convertView.findViewById(R.id.item_order_iv_semicircle);
            viewHolder.tv_no_desc = convertView.findViewById(R.id.item_order_tv_no_desc);
            viewHolder.tv_no = convertView.findViewById(R.id.item_order_tv_no);
            viewHolder.tv_cust = convertView.findViewById(R.id.item_order_tv_cust);
            viewHolder.tv_amount = convertView.findViewById(R.id.item_order_tv_amount);
            viewHolder.tv_total = convertView.findViewById(R.id.item_order_tv_total);
            viewHolder.tv_name_desc = convertView.findViewById(R.id.item_order_tv_name_desc);
            viewHolder.tv_name = convertView.findViewById(R.id.item_order_tv_name);
            viewHolder.tv_date_desc = convertView.findViewById(R.id.item_order_tv_data_desc);
            viewHolder.tv_date = convertView.findViewById(R.id.item_order_tv_data);
            viewHolder.tv_tag = convertView.findViewById(R.id.item_order_tv_tag);

            viewHolder.btn_cancel = convertView.findViewById(R.id.item_order_btn_cancel);
            viewHolder.btn_refund = convertView.findViewById(R.id.item_order_btn_refund);
            viewHolder.btn_watch = convertView.findViewById(R.id.item_order_btn_watch);
            viewHolder.btn_receipt = convertView.findViewById(R.id.item_order_btn_receipt);
            viewHolder.btn_del = convertView.findViewById(R.id.item_order_btn_del);
            viewHolder.btn_invoice = convertView.findViewById(R.id.item_order_btn_invoice);
            viewHolder.btn_modify = convertView.findViewById(R.id.item_order_btn_modify);
            viewHolder.btn_print = convertView.findViewById(R.id.item_order_btn_print);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Example: endTag 0 with orderType 1 on a new ERP shows cancel and receipt; with orderType
        // 2 it shows cancel and modify; on an old ERP only cancel.
        if (endTag == 0) {
            viewHolder.btn_cancel.setVisibility(View.VISIBLE);
            if (orderType == 1) {
                if (!BaseTools.isOldErp()) {
                    viewHolder.btn_receipt.setVisibility(View.VISIBLE);
                }
            } else if (orderType == 2) {
                if (!BaseTools.isOldErp()) {
                    viewHolder.btn_modify.setVisibility(View.VISIBLE);
                }
            }

            viewHolder.iv_label.setImageResource(R.mipmap.order_receipting);
            viewHolder.iv_semicircle.setImageResource(R.mipmap.semicircle_yellow);
            viewHolder.tv_name_desc.setText(R.string.my_order_item_ordering_name);
            viewHolder.tv_date_desc.setText(R.string.my_order_item_ordering_date);
        } else if (endTag == 1) {
            if (orderType == 1) {
                if (!BaseTools.isOldErp()) {
                    viewHolder.btn_refund.setVisibility(View.VISIBLE);
                    viewHolder.btn_del.setVisibility(View.VISIBLE);
                }
            }
            if (!BaseTools.isOldErp()) {
                viewHolder.btn_invoice.setVisibility(View.VISIBLE);
            }

            viewHolder.tv_no_desc.setText("收款单号：");
            viewHolder.btn_watch.setText("查看单据");
            viewHolder.iv_label.setImageResource(R.mipmap.order_receipted);
            viewHolder.iv_semicircle.setImageResource(R.mipmap.semicircle_blue);
            viewHolder.tv_name_desc.setText(R.string.my_order_item_receipted_name);
            viewHolder.tv_date_desc.setText(R.string.my_order_item_receipted_date);
        } else {
            viewHolder.iv_label.setImageResource(R.mipmap.order_cacel);
            viewHolder.iv_semicircle.setImageResource(R.mipmap.semicircle_gray);
            viewHolder.tv_name_desc.setText(R.string.my_order_item_cancel_name);
            viewHolder.tv_date_desc.setText(R.string.my_order_item_cancel_date);
        }

        // Captured as final so the watch, receipt, invoice and modify listeners below use this
        // row's order.
        final Order order = data.get(position);

        viewHolder.tv_no.setText(order.getBillId());
        // The phone number is masked according to the MainActivity.canPhoneNumber flag before it
        // is shown next to the customer name.
        String mobilePhone = BaseTools.replaceMobileWithStar(order.getMobilePhone(),
                MainActivity.canPhoneNumber);
        viewHolder.tv_cust.setText(order.getName() + " " + mobilePhone);
        // Appending an empty string makes a CharSequence, so a numeric quantity is not taken as a
        // string resource id.
        viewHolder.tv_amount.setText(order.getQty() + "");
        viewHolder.tv_total.setText("￥" + ArithUtils.format4(2, order.getAmounts()));
        viewHolder.tv_name.setText(order.getCreaterName());
        viewHolder.tv_date.setText(FormatUtils.formatMillisecondDateTime(order.getCreateTime()));
        final String billType = order.getBillType();

        // Runs after the endTag block and overrides it: a RETAIL_PRICE_APPLY bill in orderType 2,
        // endTag 0 gets the tag shown and modify hidden, while any other bill type gets modify
        // back (new ERP only).
        if ("RETAIL_PRICE_APPLY".equals(billType)) {
            viewHolder.tv_tag.setVisibility(View.VISIBLE);
            if (orderType == 2 && endTag == 0) {
                viewHolder.btn_modify.setVisibility(View.GONE);
            }
        } else {
            viewHolder.tv_tag.setVisibility(View.GONE);

            if (orderType == 2 && endTag == 0) {
                if (!BaseTools.isOldErp()) {
                    viewHolder.btn_modify.setVisibility(View.VISIBLE);
                }
            }
        }

        // 查看单据
        viewHolder.btn_watch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For endTag 1 the detail screen is always asked for a RETAIL bill, whatever type
                // the order carries.
                String billType = order.getBillType();
                if (endTag == 1) {
                    billType = "RETAIL";
                }

                Intent it = new Intent(acty, OrderInfoActivity.class);
                it.putExtra("endTag", endTag);
                it.putExtra("billId", order.getBillId());
                it.putExtra("billType", billType);
                acty.startActivity(it);
            }
        });

        // 删除单据
        viewHolder.btn_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delete looks the order up by position at click time and hands its id to the
                // dialog; option 1 marks this dialog apart from refund's option 2.
                String id = data.get(position).getId();
                PromptDialog promptDialog = PromptDialog.newInstance(endTag, position, acty.getString(R.string.order_del_prompt_title), acty.getString(R.string.order_del_prompt), id, null);
                promptDialog.setOption(1);
                promptDialog.show(acty.getSupportFragmentManager(), "ExecuteDialog");
            }
        });

        // 退货
        viewHolder.btn_refund.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refund passes the bill number rather than the id, and always the fixed type
                // RETAIL.
                String billId = data.get(position).getBillId();
                PromptDialog promptDialog = PromptDialog.newInstance(endTag, position, acty.getString(R.string.order_refund_prompt_title), acty.getString(R.string.order_refund_prompt), billId, "RETAIL");
                promptDialog.setOption(2);
                promptDialog.show(acty.getSupportFragmentManager(), "ExecuteDialog");
            }
        });

        // 取消单据
        viewHolder.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sets no option and passes the id with the row's own bill type.
                String id = data.get(position).getId();
                PromptDialog promptDialog = PromptDialog.newInstance(endTag, position, acty.getString(R.string.order_cancel_prompt_title), acty.getString(R.string.order_cancel_prompt), id, billType);
                promptDialog.show(acty.getSupportFragmentManager(), "ExecuteDialog");
            }
        });

        // 填充收款
        viewHolder.btn_receipt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The amount is formatted the same way as the displayed total; request code 0
                // returns to the host activity's onActivityResult.
                Intent it = new Intent(acty, ReceiptMoneyUpdateActivity.class);
                it.putExtra("endTag", endTag);
                it.putExtra("amounts", ArithUtils.format4(2, order.getAmounts()));
                it.putExtra("billId", order.getBillId());
                it.putExtra("billType", billType);
                it.putExtra("companyId", order.getCompanyId());
                it.putExtra("mobilePhone", order.getMobilePhone());
                it.putExtra("scoreVerify", order.getScoreVerify());
                acty.startActivityForResult(it, 0);
            }
        });

        // 开发票
        viewHolder.btn_invoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 0 is shared with the receipt and modify screens, so the host cannot
                // tell by code alone which one returned.
                Intent it = new Intent(acty, CreateQRCodeActivity.class);
                it.putExtra("id", order.getId());
                it.putExtra("billId", order.getBillId());
                acty.startActivityForResult(it, 0);
            }
        });

        // 修订
        viewHolder.btn_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it;
                // The modify screen is chosen by isOldErp() at click time.
                if (BaseTools.isOldErp()) {
                    it = new Intent(acty, OrderModifyActivity2.class);
                } else {
                    it = new Intent(acty, OrderModifyActivity.class);
                }

                it.putExtra("id", order.getId());
                it.putExtra("billId", order.getBillId());
                acty.startActivityForResult(it, 0);
            }
        });

        // 打印按钮：开启蓝牙打印时显示
        if (!"RETAIL_PRICE_APPLY".equals(billType)) {
            // Example: orderType 1 with endTag 0 or 1 is a retail order; orderType 2 counts only
            // with endTag 0, so orderType 2, endTag 1 never shows the print button here.
            boolean isRetailOrder = (orderType == 1 && (endTag == 0 || endTag == 1)) ? true : false;
            boolean isReviseOrder = (orderType == 2 && endTag == 0) ? true : false;

            // Printing is offered only while MainActivity.bluetooth_print equals 1.
            if ((isRetailOrder || isReviseOrder) && MainActivity.bluetooth_print == 1) {
                viewHolder.btn_print.setVisibility(View.VISIBLE);
                // Printing goes out as EventBus message SEND_PRINT_MSG. Its payload is the bill
                // number followed by the bill type twice.
                viewHolder.btn_print.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 打印
                        EventBus.getDefault().post(new MessageEvent(Constants.SEND_PRINT_MSG, new String[]{order.getBillId(), billType, billType}));
                    }
                });
            }
        } else {
            // RETAIL_PRICE_APPLY bills never get a print button.
            viewHolder.btn_print.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * ViewHolder
     */
    class ViewHolder {
        /**
         * Cached child views of one row, filled once on inflation and reused while the view is
         * recycled.
         */
        ImageView iv_label, iv_semicircle;
        TextView tv_no_desc, tv_no, tv_cust, tv_amount, tv_total, tv_name_desc, tv_name, tv_date_desc,
                tv_date, tv_tag;
        Button btn_watch, btn_receipt, btn_refund, btn_cancel, btn_del, btn_invoice, btn_modify, btn_print;
    }
}
