/*
 * Edits the amount of each payment method (CashWay) in a list and keeps their running total in an
 * outside TextView. hashMap maps each row position to its amount text; it refills the input fields
 * on redraw and is the source every total is summed from. updatePositionValue rebuilds it from the
 * stored CashWay amounts whenever the list is replaced, grown or shrunk. Typing updates both the
 * map entry and the CashWay, then sums all entries again with ArithUtils.add2. The 现金 row cannot
 * be deleted; other rows can, and deleting one sums the total again.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.CashWay;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 批发收款方式
 */
public class WholesalePayWayAdapter extends BaseAdapter {
	private List<CashWay> dataList;
	private LayoutInflater inflater;
	private TextView tv_total;
	private Activity acty;
    private Iterator iterator;
    /**
     * Keys are row positions, so the map has to be rebuilt whenever an insert or removal shifts
     * the positions.
     */
    private HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
	private ViewHolder viewHolder;



	public WholesalePayWayAdapter(Activity acty, List<CashWay> dataList, TextView tv_total) {
		this.dataList = dataList;
		this.acty = acty;
		inflater = LayoutInflater.from(acty);
		this.tv_total = tv_total;
	}

	/**
	 * A null list clears the map; otherwise the map is rebuilt from the new list's amounts.
	 */
	public void onDataChanged(List<CashWay> list) {
		this.dataList = list;
		if (list != null) {
			updatePositionValue();
		} else {
			hashMap.clear();
		}
		this.notifyDataSetChanged();
	}

	public void clear() {
		if (dataList != null) {
			this.dataList.clear();
			this.notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public CashWay getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is ignored and a new row is inflated on every call, so each EditText only
		// ever gets the one watcher added below.
		viewHolder = new ViewHolder();
		convertView = inflater.inflate(R.layout.item_receipt_money, null);
		viewHolder.ibtn_del = (ImageButton) convertView.findViewById(R.id.item_receipt_money_ibtn_del);
		viewHolder.tv_way = (TextView) convertView.findViewById(R.id.item_receipt_money_tv_way);
		viewHolder.et_curr = (EditText) convertView.findViewById(R.id.item_receipt_money_et_money);
		
		final CashWay cashWay = dataList.get(position);
		// The row named 现金 gets no delete button; every other row removes itself by position.
		if ("现金".equals(cashWay.getCashName())) {
			viewHolder.ibtn_del.setVisibility(View.GONE);
		} else {
			viewHolder.ibtn_del.setVisibility(View.VISIBLE);
			viewHolder.ibtn_del.setOnClickListener(new MyClickListener(position));
		}
		viewHolder.tv_way.setText(cashWay.getCashName());
		
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String editable = s.toString();
				String total ="0.00";
				//保存编辑过的数值在hashMap中
				if(TextUtils.isEmpty(s.toString())){
					hashMap.put(position,"0.00");
					cashWay.setAmounts(0);
					dataList.set(position, cashWay);
					iterator = hashMap.entrySet().iterator();
					while (iterator.hasNext()) {
						Map.Entry entry = (Map.Entry)iterator.next();
						String value = entry.getValue().toString();
						value = ArithUtils.format(0, value);
						total = ArithUtils.add2(total, value);
					}
					tv_total.setText(total);
				}else if (editable.charAt(0) == '.') {// 第一个字符不能为小数点
					BaseTools.showToast(acty, "输入金额格式错误，请重输！", Toast.LENGTH_SHORT);
				}else if (editable.length()==1&&editable.charAt(0) == '-'){
					// 只输入负号时不处理
				} else if (editable.length()>=2&&editable.contains("-.")){
					BaseTools.showToast(acty,"输入金额格式错误，请重输！",Toast.LENGTH_SHORT);
				} else {
					// A trailing '.' such as "12." waits for more digits; "12.5" is stored, and
					// with another row at 10.00 the total shown is the sum of 10.00 and 12.5.
					if(editable.charAt(editable.length()-1) == '.'){
						// 以小数点结尾时等待继续输入
					}else{
						hashMap.put(position,editable);
						cashWay.setAmounts(ArithUtils.formatStringToDouble(editable));
						dataList.set(position, cashWay);

						if(hashMap.size()!=0){
							iterator = hashMap.entrySet().iterator();
							while (iterator.hasNext()) {
								Map.Entry entry = (Map.Entry)iterator.next();
								String value = entry.getValue().toString();
								value = ArithUtils.format(0, value);
								total = ArithUtils.add2(total, value);
							}
						}
						tv_total.setText(total);
					}
				}
			}
		};

		viewHolder.et_curr.removeTextChangedListener(textWatcher);

		//取出集合中保存的数值并显示
		String et_Value=hashMap.get(position);
		// A stored "0.00" is not written back, so that field stays empty; text is set before the
		// watcher is added, so refilling does not trigger a new sum.
		if(!"0.00".equals(et_Value)){
			viewHolder.et_curr.setText(et_Value);
			if(!TextUtils.isEmpty(et_Value)){
				viewHolder.et_curr.setSelection(et_Value.length());
			}
		}

		viewHolder.et_curr.addTextChangedListener(textWatcher);

		return convertView;
	}

	class ViewHolder {
		private TextView tv_way;
		private EditText et_curr;
		private ImageButton ibtn_del;
	}
	/**
	 * The position is fixed when the row is bound; each redraw after a change binds the rows again
	 * with their new positions.
	 */
	class MyClickListener implements View.OnClickListener {
		private int pos;
		public MyClickListener(int pos) {
			this.pos = pos;
		}
		@Override
		public void onClick(View v) {
			removeItem(pos);

		}

	}

	/**
	 * Removal shifts later rows up, so the map is rebuilt from the remaining amounts before the
	 * total is summed again from it.
	 */
	public void removeItem(int removePosition) {
		dataList.remove(removePosition);
		updatePositionValue();
		notifyDataSetChanged();

		String total ="0.00";
		this.iterator = hashMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry)iterator.next();
			String value = entry.getValue().toString();
			value = ArithUtils.format(0, value);
			total = ArithUtils.add2(total, value);
		}
		tv_total.setText(total);

	}

	public void updatePositionValue() {
		hashMap.clear();
		for (int i = 0; i < dataList.size(); i++) {
			// Each entry is rebuilt from the CashWay's stored amount, formatted by
			// ArithUtils.format4 with 2, not from text typed earlier.
			hashMap.put(i, ArithUtils.format4(2, dataList.get(i).getAmounts()));
		}
	}

	public void addItem(CashWay cashWay) {
		dataList.add(cashWay);
		updatePositionValue();
		notifyDataSetChanged();
	}

	public void addItemAtFrist(CashWay cashWay) {
		// Inserting at the front shifts every position by one, which is why the map is rebuilt.
		dataList.add(0, cashWay);
		updatePositionValue();
		notifyDataSetChanged();
	}

	public List<CashWay> getDataList() {
		// Returns the live list, whose CashWay amounts typing keeps up to date.
		return dataList;
	}
}
