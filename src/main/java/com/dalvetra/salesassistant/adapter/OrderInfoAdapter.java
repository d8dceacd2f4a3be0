/*
 * Shows an order's detail fields as label and value rows, putting a group heading above the first
 * row of each group. Values are formatted by label and field type: an audit status code, HTML-like
 * content, millisecond dates, star ratings and decimal numbers. Rows in the billAttachments group
 * become underlined links. A click on a link downloads the file into the disk cache directory on a
 * background thread while a progress dialog shows. The result is sent through a Handler, which
 * opens an image viewer or an attachment reader, or shows an error toast.
 */
package com.dalvetra.salesassistant.adapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.BigPictureActivity;
import com.dalvetra.salesassistant.activity.ReadAttachmentActivity;
import com.dalvetra.salesassistant.domain.OrderInfo;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.FormatUtils;
import com.dalvetra.salesassistant.widget.ImageRatingView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OrderInfoAdapter extends BaseAdapter {
	/**
	 * Replaced wholesale by onDataChanged; setSection and getView both read it.
	 */
	private List<OrderInfo> data;
	private LayoutInflater inflater;

	private Activity acty;
	/**
	 * Created anew for each download and dismissed by the download thread once the result is
	 * posted.
	 */
	private ProgressDialog mProgressDialog; // 下载对话框

	public OrderInfoAdapter(Activity acty, List<OrderInfo> data) {
		this.data = data;
		this.acty = acty;
		inflater = LayoutInflater.from(acty);
	}

	/**
	 * Swaps in the new list reference and redraws; a null list shows no rows.
	 */
	public void onDataChanged(List<OrderInfo> list) {
		this.data = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return null == data ? 0 : data.size();
	}

	@Override
	public OrderInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;

		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_order_info, null);
			viewHolder.tv_groupName = (TextView) convertView
					.findViewById(R.id.item_order_info_tv_group_name);
			viewHolder.tv_label = (TextView) convertView
					.findViewById(R.id.item_order_info_tv_label);
			viewHolder.tv_value = (TextView) convertView
					.findViewById(R.id.item_order_info_tv_value);
			viewHolder.ratingView = (ImageRatingView) convertView
					.findViewById(R.id.item_order_info_rating);
			viewHolder.tv_url = (TextView) convertView
					.findViewById(R.id.item_order_info_tv_url);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		OrderInfo orderInfo = data.get(position);

		// The section map is rebuilt for every row. A position is a key only if it is the first
		// position of its group. Example: groups [A, A, B, A] give keys {0, 2}, so position 3
		// shows no heading.
		Map<Integer, String> map = setSection();
		if (map.keySet().contains(position)) {
			viewHolder.tv_groupName.setVisibility(View.VISIBLE);
			viewHolder.tv_groupName.setText(orderInfo.getFgroupName());
		} else {
			viewHolder.tv_groupName.setVisibility(View.GONE);
		}

		// Resets a recycled row to the plain text layout before the branches below change it.
		viewHolder.tv_value.setVisibility(View.VISIBLE);
		viewHolder.ratingView.setVisibility(View.GONE);
		viewHolder.tv_url.setVisibility(View.GONE);
		viewHolder.tv_url.setText(null);

		final String label = orderInfo.getFlabel();
		final String fvalue = orderInfo.getFvalue();
		viewHolder.tv_label.setText(label);

		// The audit status value must be an integer string, or parseInt throws
		// NumberFormatException.
		if ("审批状态".equals(label)) {
			int auditStatus = Integer.parseInt(fvalue);
			viewHolder.tv_value.setText(BaseTools.getAuditStatus(auditStatus));
		} else if ("内容".equals(label)) {
			if (!TextUtils.isEmpty(fvalue)) {
				// Content that contains '<' is shown as empty text instead of raw markup.
				if (fvalue.contains("<")) {
					viewHolder.tv_value.setText("");
				} else {
					viewHolder.tv_value.setText(fvalue);
				}
			}
		} else {
			viewHolder.tv_value.setText(fvalue);
		}

		String ftype = orderInfo.getFtype();

		// Applied after the label handling, so the field type wins. Date values are epoch
		// milliseconds. An item value is drawn as a rating and hides the text with INVISIBLE,
		// which keeps its space. Double values go through ArithUtils.format.
		if (!TextUtils.isEmpty(ftype)) {
			if ("Date".equals(ftype)) {
				long date = Long.parseLong(fvalue);
				viewHolder.tv_value.setText(FormatUtils
						.formatMillisecondDateTime(date));
			} else if ("item".equals(ftype)) {
				viewHolder.tv_value.setVisibility(View.INVISIBLE);
				viewHolder.ratingView.setVisibility(View.VISIBLE);
				float value = Float.parseFloat(fvalue);
				viewHolder.ratingView.setRating(value);
			} else if ("Double".equals(ftype)) {
				viewHolder.tv_value.setText(ArithUtils.format(fvalue));
			}
		}

		String fgroup = orderInfo.getFgroup();

		// 如果是附件 ，那就显示超链接
		if ("billAttachments".equals(fgroup)) {
			viewHolder.tv_value.setVisibility(View.GONE);
			viewHolder.tv_label.setVisibility(View.GONE);

			viewHolder.tv_url.setVisibility(View.VISIBLE);
			viewHolder.tv_url.setText(label);
			viewHolder.tv_url.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
			viewHolder.tv_url.getPaint().setAntiAlias(true);

			viewHolder.tv_url.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty URL gives a toast and no download.
					if (TextUtils.isEmpty(fvalue)) {
						Toast.makeText(acty, "URL为空，无法查看附件",
								Toast.LENGTH_SHORT).show();
					} else {
						downLoadFile(fvalue, label);
					}
				}
			});
		} else {
			viewHolder.tv_label.setVisibility(View.VISIBLE);
			viewHolder.tv_value.setVisibility(View.VISIBLE);

			viewHolder.tv_url.setVisibility(View.GONE);
			viewHolder.tv_url.setText(null);
		}

		return convertView;
	}

	/**
	 * 设置分段
	 * 
	 */
	private Map<Integer, String> setSection() {

		Map<Integer, String> map = new LinkedHashMap<Integer, String>();
		Map<Integer, String> map2 = new LinkedHashMap<Integer, String>();
		HashSet<String> valueSet = new HashSet<String>();

		// Records each position's group in position order, so the walk below meets the first
		// occurrence of a group first.
		for (int i = 0; i < data.size(); i++) {
			map.put(i, data.get(i).getFgroup());
			map2.put(i, data.get(i).getFgroup());
		}

		// 遍历一遍如果有重复的就移除
		Iterator<Map.Entry<Integer, String>> it = map.entrySet().iterator();
		// HashSet.add returns false for a group already seen, so only the first position of each
		// group survives; a null group is treated like any other value.
		while (it.hasNext()) {
			Map.Entry<Integer, String> en = it.next();
			// 移除map中即将放入set中的值相等的值，就可以忽略重复的，所有的值都会显示出来
			if (!valueSet.add(en.getValue()))
				it.remove();
		}

		return map;
	}

	/**
	 * 下载文件
	 */
	private void downLoadFile(final String url, final String fileName) {
		// 如果附件已经存在了就删除附件
		final File attaFileDir = new File(BaseTools.getDiskCacheDir(acty));
		final File attachmentFile = new File(attaFileDir, fileName);
		// A label that resolves outside the cache directory, such as one starting with "../", is
		// refused with the load-failure toast.
		if (!isInsideDir(attaFileDir, attachmentFile)) {
			Toast.makeText(acty, "文件加载失败", Toast.LENGTH_SHORT).show();
			return;
		}
		// An earlier copy is deleted so the file is always fetched again.
		if (attachmentFile.exists())
			attachmentFile.delete();

		// 设置对话框
		mProgressDialog = new ProgressDialog(acty);
		// 设置进度条风格，风格为长形
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be dismissed by the user; only the download thread closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// The network work runs off the calling thread. The result is posted as what 1 with the
		// File, or what 2 on failure.
		new Thread() {
			@Override
			public void run() {
				File file = downLoad(url, attachmentFile.getAbsolutePath(),
						mProgressDialog);
				Message msg = Message.obtain();

				if (null != file) {
					msg.obj = file;
					msg.what = 1; // 附件下载成功 ，并显示
				} else {
					msg.what = 2; // 显示失败
				}
				handler.sendMessage(msg);

				mProgressDialog.dismiss();
			};
		}.start();

	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator stops "/cache2/x" from
	 * matching the directory "/cache". If either path cannot be resolved, the file counts as
	 * outside.
	 */
	private static boolean isInsideDir(File dir, File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			String prefix = dirPath.endsWith(File.separator) ? dirPath
					: dirPath + File.separator;
			return filePath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs displayFile for what 1 and shows the failure toast for what 2; other codes are ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 1:
				File file = (File) msg.obj;
				displayFile(file);

				break;
			case 2:
				Toast.makeText(acty, "文件加载失败", Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * 下载文件
	 * 
	 * @param serverPath
	 *            服务器地址
	 * @param savedPath
	 *            下载文件全路径
	 * @param pd
	 *            进度对话框
	 * @return 下载的文件，失败时为 null
	 */
	public static File downLoad(String serverPath, String savedPath,
			ProgressDialog pd) {
		File file;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			URL url = new URL(serverPath);
			conn = (HttpURLConnection) url.openConnection();
			// A 5000 ms timeout for the connect and for each read, so a server that stops sending
			// ends in the null return and the progress dialog closes.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);

			// Any status other than 200 skips the copy and returns null.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength returns -1 when the length is unknown, and that value becomes
				// the progress maximum.
				int max = conn.getContentLength();
				pd.setMax(max);

				is = conn.getInputStream();
				file = new File(savedPath);
				fos = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = -1;
				int total = 0;
				// Copies 1024 bytes at a time and updates the dialog with the running byte count.
				while ((len = is.read(buffer)) != -1) {
					fos.write(buffer, 0, len);
					total += len;
					pd.setProgress(total);
				}

				// The streams are closed here and again in finally; closing a stream that is
				// already closed has no further effect.
				fos.flush();
				fos.close();
				is.close();
				return file;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ignored) {
			}
			try {
				if (is != null)
					is.close();
			} catch (IOException ignored) {
			}
			if (conn != null)
				conn.disconnect();
		}

		return null;
	}

	/**
	 * 显示文件
	 */
	private void displayFile(File file) {
		final String filePath = file.getAbsolutePath();
		// 如果是图片 ，则用图片显示
		if (BaseTools.isPicture(filePath)) {
			Intent it = new Intent(acty, BigPictureActivity.class);
			it.putExtra("image", filePath);
			acty.startActivity(it);
		} else {
			Intent it = new Intent(acty, ReadAttachmentActivity.class);
			it.putExtra("fileName", filePath);
			acty.startActivity(it);
		}
	}

	/**
	 * ViewHolder
	 * 
	 */
	public static class ViewHolder {
		/**
		 * Cached child views of one detail row, reused while the row view is recycled.
		 */
		TextView tv_groupName;
		TextView tv_label;
		TextView tv_value;
		ImageRatingView ratingView;
		TextView tv_url;
	}
}
