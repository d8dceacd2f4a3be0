/*
 * Binds the product lines of a goods receipt or transfer bill: product name, quantity, unit price
 * and the IMEIs listed for that line. The billType given at construction decides whether the unit
 * price is shown. The layout of the IMEI text depends on how many IMEIs a line has.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.AllocInNot;
import com.dalvetra.salesassistant.util.ArithUtils;

import java.util.List;

public class GoodsReceiptItemAdapter extends BaseAdapter {

    private List<AllocInNot.ProductDetailsBean> itemData;
    private LayoutInflater inflater;
    private Activity acty;

    /**
     * Compared against the literal bill codes in getView; a value matching none of them leaves the
     * price view's visibility as it was inflated or last set on a recycled row.
     */
    private String billType;

    public GoodsReceiptItemAdapter(Activity acty, List<AllocInNot.ProductDetailsBean> data, String billType) {
        this.itemData = data;
        this.acty = acty;
        this.inflater = LayoutInflater.from(acty);
        this.billType = billType;
    }

    @Override
    public int getCount() {
        return itemData == null ? 0 : itemData.size();
    }

    @Override
    public AllocInNot.ProductDetailsBean getItem(int position) {
        return itemData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        // A new row is inflated and its four text views are found once and kept in the tag;
        // recycled rows reuse them.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_goods_receipt_item, null);
            vh = new ViewHolder();

            vh.tv_product = (TextView) convertView.findViewById(R.id.item_receipting_item_tv_product);
            vh.tv_unitPrice = (TextView) convertView.findViewById(R.id.item_receipting_item_tv_unitprice);
            vh.tv_qty = (TextView) convertView.findViewById(R.id.item_receipting_item_tv_qty);
            vh.tv_imeis = (TextView) convertView.findViewById(R.id.item_receipting_item_tv_imeis);

            convertView.setTag(vh);

        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        AllocInNot.ProductDetailsBean pdb = itemData.get(position);
        // Moves (IALCOUT, and IALCIN once received) hide the price, transfers (TRANS_OUT, TRANS_IN)
        // show it, as their bill rows do with the amount.
        if ("IALCOUT".equals(billType) || "IALCIN".equals(billType)) {
            vh.tv_unitPrice.setVisibility(View.GONE);
        } else if ("TRANS_OUT".equals(billType) || "TRANS_IN".equals(billType)) {
            vh.tv_unitPrice.setVisibility(View.VISIBLE);
        }
        // Quantity is prefixed with X, so a quantity of 2 reads X2; the price text is set even
        // while its view is hidden.
        vh.tv_product.setText(pdb.getProductFullName());
        vh.tv_qty.setText("X" + pdb.getQty());
        vh.tv_unitPrice.setText("￥" + ArithUtils.format4(2, pdb.getUnitPrice()));

        // More than 10 IMEIs are joined with commas, otherwise one per line
        List<String> imeiArray = pdb.getImeis();
        // An empty or null IMEI list clears the IMEI text, so a recycled row does not keep the
        // previous row's IMEIs.
        if (imeiArray != null && imeiArray.size() != 0) {
            StringBuffer sb = new StringBuffer();
            // Exactly 10 IMEIs still take the newline branch; 11 or more go on one comma-separated
            // line.
            if (imeiArray.size() > 10) {
                for (int i = 0; i < imeiArray.size(); i++) {
                    // In both loops the last IMEI gets no separator, so IMEIs A, B, C become three
                    // lines with no trailing newline, while eleven IMEIs give one line with ten
                    // commas.
                    if (i == imeiArray.size() - 1) {
                        sb.append(imeiArray.get(i));
                    } else {
                        sb.append(imeiArray.get(i)).append(",");
                    }
                }
            } else {
                for (int i = 0; i < imeiArray.size(); i++) {
                    if (i == imeiArray.size() - 1) {
                        sb.append(imeiArray.get(i));
                    } else {
                        sb.append(imeiArray.get(i)).append("\n");
                    }
                }
            }
            vh.tv_imeis.setText(sb.toString());
        } else {
            vh.tv_imeis.setText("");
        }
        return convertView;
    }


    class ViewHolder {
        TextView tv_product;
        TextView tv_unitPrice;
        TextView tv_qty;
        TextView tv_imeis;
    }
}
