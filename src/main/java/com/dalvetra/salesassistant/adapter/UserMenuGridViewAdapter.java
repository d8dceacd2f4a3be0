/*
 * Binds a list of Menu items to grid cells, each showing an icon looked up from the full menu
 * name, a label cut at the first '-', and a delete button shown only in edit mode. setEditStatus
 * switches the mode and redraws the grid, and a delete press passes the row's position and Menu to
 * the owning AllMenuActivity2 through delUseMenu.
 */
package com.dalvetra.salesassistant.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AllMenuActivity2;
import com.dalvetra.salesassistant.domain.Menu;
import com.dalvetra.salesassistant.util.MenuUtils;

import java.util.List;

/**
 * GridView的适配器
 */
public class UserMenuGridViewAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private List<Menu> menuList;
	// 默认为0，代表正常状态，为1代表编辑状态
	private int status;
	/**
	 * Typed as AllMenuActivity2 rather than a plain Context so delete clicks can call delUseMenu
	 * on it.
	 */
	private AllMenuActivity2 context;


	public UserMenuGridViewAdapter(AllMenuActivity2 context, List<Menu> menuList) {
		this.context=context;
		this.menuList = menuList;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid; getItem and getView still assume a non-null list.
		return menuList==null?0:menuList.size();
	}

	@Override
	public Object getItem(int position) {
		return menuList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The holder is built once per inflated cell and kept as its tag, so recycled cells skip
		// the findViewById lookups.
		if(convertView==null){
			viewHolder=new ViewHolder();
			convertView=layoutInflater.inflate(R.layout.item_use_menu_grid,null);
			viewHolder.iv=(ImageView)convertView.findViewById(R.id.item_home_iv);
			viewHolder.iv_waiting=(ImageView)convertView.findViewById(R.id.item_home_iv_waiting);
			viewHolder.tv=(TextView) convertView.findViewById(R.id.item_home_tv);
			viewHolder.ibtn_del=(ImageButton)convertView.findViewById(R.id.item_use_menu_ibtn_del);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		final Menu useMenu = menuList.get(position);
		String menuName=useMenu.getMenuName();
		// The icon is chosen from the untrimmed name, before the label is shortened below.
		viewHolder.iv.setBackgroundResource(MenuUtils.findImageRes(menuName));
		// For example "Sales-Report" is labelled "Sales"; names without '-' are shown whole.
		if(!TextUtils.isEmpty(menuName)&&menuName.contains("-")){
			menuName=menuName.substring(0,menuName.indexOf("-"));
		}
		viewHolder.tv.setText(menuName);
		// Only 1 means edit mode; any other value hides the button.
		if(status==1){
			viewHolder.ibtn_del.setVisibility(View.VISIBLE);
		}else{
			viewHolder.ibtn_del.setVisibility(View.GONE);
		}
		
		// Reassigned on every bind so a recycled cell deletes its current position and Menu, not
		// those of the row it showed before.
		viewHolder.ibtn_del.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.delUseMenu(position,useMenu);
			}
		});
		
		return convertView;
		
	}
	
	/**
	 * 
	 * @param status 0:normal 1:editor
	 */
	public void setEditStatus(int status){
		// notifyDataSetChanged redraws the visible cells so the delete buttons follow the new
		// mode.
		this.status=status;
		this.notifyDataSetChanged();
	}
	
	private class ViewHolder{
		private ImageView iv;
		private ImageView iv_waiting;
		private TextView tv;
		private ImageButton ibtn_del;
	}

}
