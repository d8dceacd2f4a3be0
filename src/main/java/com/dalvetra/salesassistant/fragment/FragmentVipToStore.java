/*
 * Shows a paged list of one member's store-visit records, lets the user add a record in another
 * activity and deletes records through the server. A reset (first visible load, a result of 1 from
 * the add screen, or a successful delete) sets page to 1 and total to 0, empties listData, bumps
 * loadGeneration and starts ToStoreHistoryTask. That task posts a JSON request off the main thread
 * and appends the returned rows in onPostExecute. Scrolling to the bottom while idle fetches the
 * next page until an empty page fixes total. Each row's delete button posts a code-30 MessageEvent
 * with its position over EventBus, which the fragment turns into DeleteToStoreHistoryTask while it
 * is registered between onStart and onStop.
 */
package com.dalvetra.salesassistant.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.ToStoreRecordAddActivity;
import com.dalvetra.salesassistant.adapter.CommonAdapter;
import com.dalvetra.salesassistant.adapter.ViewHolder;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.VisitHistory;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.Constants;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives its own list's scroll callbacks to detect reaching the bottom; isVisible, isLoading,
 * lastVisibleItem and totalItemCount are not declared here and so come from the superclass.
 */
public class FragmentVipToStore extends FragmentMyLazy implements AbsListView.OnScrollListener{
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private View view;
	private boolean isPrepared;

	/**
	 * Taken from the second factory argument and sent in every list, add and delete request; it
	 * stays null if the fragment was created without arguments.
	 */
	private String memberId;
	
	private ListView lv_store;
	private TextView tv_time;
	
	/**
	 * One-based number of the next page to request; it advances after every successful load, even
	 * one that returned no rows.
	 */
	private int page = 1;
	private List<VisitHistory> listData = new ArrayList<VisitHistory>();
	private CommonAdapter<VisitHistory> mAdapter;
	

	/**
	 * Row count once the server has run out of rows, else 0. Say pages brought 10, 10 and 4 rows:
	 * listData holds 24, the next request comes back empty and sets total to 24, so later scrolls
	 * toast instead of requesting.
	 */
	private int total;
	/**
	 * Bumped on every reset; a load task copies it when created and drops its answer if it has
	 * changed.
	 */
	private int loadGeneration;


	/**
	 * Set only after a successful load, so a failed first load is retried by lazyLoad the next
	 * time the fragment becomes visible.
	 */
	private boolean mHasLoadedOnce;


	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment FragmentVipToStore.
	 */
	public static FragmentVipToStore newInstance(String param1, String param2) {
		FragmentVipToStore fragment = new FragmentVipToStore();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentVipToStore() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Only the second argument is read; it identifies the member whose records are shown.
			memberId = getArguments().getString(ARG_PARAM2);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated once and reused; it must be detached from its old parent before
		// being returned again, because a view can have only one parent.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null) {
				parent.removeView(view);
			}
		} else {
			// Inflate the layout for this fragment
			view = inflater.inflate(R.layout.fragment_vip_to_store, container, false);
			initView();

		}
		// Marks the view as ready so lazyLoad may proceed; the load still waits until the fragment
		// is visible.
		isPrepared = true;
		lazyLoad();
		return view;

	}

	public void initView() {
		lv_store = (ListView) view.findViewById(R.id.vip_store_lv);
		Button btn_add = (Button) view.findViewById(R.id.vip_store_btn_add);
		tv_time = (TextView) view.findViewById(R.id.vip_store_tv_time);

		btn_add.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent it = new Intent(getActivity(), ToStoreRecordAddActivity.class);
				it.putExtra("memberId", memberId);
				// The result is handled in onActivityResult, which checks only for result code 1
				// and ignores this request code.
				startActivityForResult(it, 0);

			}
		});

		mAdapter = new CommonAdapter<VisitHistory>(getActivity(), listData, R.layout.item_vip_to_store) {

			@Override
			public void convert(final ViewHolder viewHolder, VisitHistory visitHistory) {
				viewHolder.setText(R.id.item_to_store_tv_date, visitHistory.getBusinessDate());
				viewHolder.setText(R.id.item_to_store_tv_desc, visitHistory.getArrivalDesc());

				Button btn_del = viewHolder.getView(R.id.item_to_store_btn_del);
				btn_del.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Sends the adapter position rather than the record, so the delete handler
						// looks up the row in listData by index.
						EventBus.getDefault().post(new MessageEvent(30, viewHolder.getPosition()));

					}
				});
			}
		};
		
		lv_store.setOnScrollListener(this);
		lv_store.setAdapter(mAdapter);
	}

	@Override
	protected void lazyLoad() {

		// Loads only when the view exists, the fragment is visible and no load has yet succeeded;
		// later refreshes come from onActivityResult or a delete.
		if (!isPrepared || !isVisible || mHasLoadedOnce) {
			return;
		}
		// Resets paging before the list is emptied, so the first request asks for page 1.
		page = 1;
		total = 0;
		loadGeneration++;
		if (mAdapter != null) {
			listData.clear();
			mAdapter.notifyDataSetChanged();
		}
		new ToStoreHistoryTask().execute();


	}


	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 means the add screen reports a change, and the list is rebuilt from
		// page 1; any other code leaves it untouched.
		if (resultCode == 1) {
			page = 1;
			total = 0;
			loadGeneration++;
			if (mAdapter != null) {
				listData.clear();
				mAdapter.notifyDataSetChanged();
			}
			new ToStoreHistoryTask().execute();
			
			
		}
	}

	/**
	 * Asks for the next page when scrolling has stopped and the last visible row is the last item;
	 * isLoading keeps a second request from starting before the first finishes.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 判断是否滚动到底部
		if (totalItemCount == lastVisibleItem && scrollState == SCROLL_STATE_IDLE) {
			if (!isLoading) {
				isLoading = true;
				onLoad();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// One past the index of the last visible row, so it equals totalItemCount exactly when the
		// list end is on screen.
		lastVisibleItem = firstVisibleItem + visibleItemCount;
		this.totalItemCount = totalItemCount;
	}
	

	protected void onLoad() {
		// Equal counts mean an empty page already fixed total, so no request is sent. With total
		// still 0 and an empty list this case is also taken, and only the toast is shown.
		if (listData.size() == total) {
			isLoading = false;
			Toast.makeText(getActivity(), "已加载完全部数据", Toast.LENGTH_SHORT).show();
		} else {
			new ToStoreHistoryTask().execute();
		}
	}


	@Override
	public void onStart() {
		super.onStart();
		// Registration here and removal in onStop limit delete events to while the fragment is
		// started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent messageEvent) {
		// Code 30 is the delete request posted by the row buttons; other codes are ignored.
		if (messageEvent.getCode() == 30) {
			int pos = messageEvent.getIndex();
			new DeleteToStoreHistoryTask().execute(pos);
		}
	}

	/**
	 * Fetches page number page of the member's records; success with no rows means the server has
	 * no more.
	 */
	private class ToStoreHistoryTask extends AsyncTask<Void, Void, Boolean> {
		private List<VisitHistory> mRows = new ArrayList<>();
		/**
		 * Captured on the main thread when the task is created, before execute, so it names the
		 * reset this load belongs to.
		 */
		private final int generation = loadGeneration;

		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				JSONObject data = new JSONObject();
				data.put("reportCode", "FromAndroid");
				
				JSONObject companyBiz = new JSONObject();
				companyBiz.put("companyId", MainActivity.companyId);
				companyBiz.put("companyCode", MainActivity.gsdm);
				data.put("companyBiz", companyBiz);
				
				JSONObject memberBiz = new JSONObject();
				memberBiz.put("memberId", memberId);
				data.put("memberBiz", memberBiz);
				
				JSONObject pageParams = new JSONObject();
				pageParams.put("pageno", page);
				pageParams.put("pagesize", Constants.ROW);
				
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", data);
				bizParams.put("page", pageParams);
				
				JSONObject o = new JSONObject();
				o.put("requrl", "memberArrival/reportBillHeadList");
				o.put("bizparams", bizParams);
				o.put("sysparams", sysParams);
				
				// The request wraps requrl, bizparams (data plus page number and size) and
				// sysparams (company, user and token).
				String response = OkHttpUtils.post(1, o.toString());
				
				JSONObject resultObj = new JSONObject(response);
				// A resultcode other than 200 keeps resultmsg for the toast; a missing field, a
				// bad response or a network error throws instead and leaves mResultMsg null.
				if (resultObj.getInt("resultcode") == 200) {
					JSONArray jsonArray = resultObj.getJSONObject("returndata").getJSONArray("data");
					if (jsonArray == null || jsonArray.length() == 0) {
						return true;
					}
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject job = jsonArray.getJSONObject(i);
						mRows.add(GsonUtils.gsonToBean(job.toString(), VisitHistory.class));
					}
					return true;
				} else {
					mResultMsg = resultObj.getString("resultmsg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
			// Reached on a non-200 code or an exception; onPostExecute then shows resultmsg, or a
			// generic error toast when it is empty.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			isLoading = false;
			// Touching views or showing toasts after the fragment is detached would fail, so the
			// flag and dialog are reset first and UI work stops here. The answer of a load that a
			// newer reload has replaced is dropped.
			if (!isAdded() || generation != loadGeneration) return;
			if (success) {
				// Moves to the next page even when no rows came back, so a later scroll would ask
				// for the page after the empty one.
				page++;
				// An empty page marks the end: total is set to the rows already held, so onLoad
				// stops requesting.
				if (mRows.isEmpty()) {
					total = listData.size();
				}
				listData.addAll(mRows);
				mHasLoadedOnce = true;
				mAdapter.notifyDataSetChanged();
				// The count shown is the number of records loaded so far, not a server-side total.
				tv_time.setText(listData.size() + "");
			} else {
				if (TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
				}else{
					BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Sends the id of the record at the given listData position to the delete endpoint; it carries
	 * no page parameters.
	 */
	private class DeleteToStoreHistoryTask extends AsyncTask<Integer, Void, Boolean> {

		private LoadingDialog loadingDialog;
		private String mResultMsg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = new LoadingDialog().setOnTouchOutside(false);
			loadingDialog.show(getActivity().getSupportFragmentManager(), "LoadingDialog");
		}
		

		@Override
		protected Boolean doInBackground(Integer... params) {
			// position indexes listData here, to read the id sent to the server. The list must not
			// be reordered since the event was posted.
			int position = params[0];
			try {
				JSONObject data = new JSONObject();
				data.put("reportCode", "FromAndroid");
				
				JSONObject head = new JSONObject();
				head.put("id", listData.get(position).getId());
				data.put("head", head);

				JSONObject companyBiz = new JSONObject();
				companyBiz.put("companyId", MainActivity.companyId);
				companyBiz.put("companyCode", MainActivity.gsdm);
				data.put("companyBiz", companyBiz);
				
				JSONObject memberBiz = new JSONObject();
				memberBiz.put("memberId", memberId);
				data.put("memberBiz", memberBiz);
				
				
				JSONObject sysParams = new JSONObject();
				sysParams.put("gsdm", MainActivity.gsdm);
				sysParams.put("platform", "003");
				sysParams.put("token", MainActivity.token);
				sysParams.put("userid", MainActivity.userId);
				
				JSONObject bizParams = new JSONObject();
				bizParams.put("data", data);
				
				JSONObject o = new JSONObject();
				o.put("requrl", "memberArrival/deleteBill");
				o.put("bizparams", bizParams);
				o.put("sysparams", sysParams);
				
				String response = OkHttpUtils.post(1, o.toString());
				
				JSONObject resultObj = new JSONObject(response);
				if (resultObj.getInt("resultcode") == 200) {
					return true;
				} else {
					mResultMsg = resultObj.getString("resultmsg");
				}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return false;

	}

		@Override
		protected void onPostExecute(Boolean success) {
			loadingDialog.dismiss();
			isLoading = false;
			// Detached fragments get no reload or toast, but the dialog and loading flag were
			// already reset above.
			if (!isAdded()) return;
			if (success) {
				// Once the server answers 200 its pages have shifted by one, so paging restarts
				// from page 1 with an emptied list. A failed delete leaves the list unchanged.
				page = 1;
				total = 0;
				loadGeneration++;
				listData.clear();
				tv_time.setText(listData.size() + "");
	            mAdapter.notifyDataSetChanged();
				// The dialog for this reload opens in its own onPreExecute, and tv_time shows 0
				// until the rows arrive.
				new ToStoreHistoryTask().execute();
			} else {
				if (TextUtils.isEmpty(mResultMsg)){
					BaseTools.showToast(getActivity(), "请求出错", Toast.LENGTH_SHORT);
				}else{
					BaseTools.showToast(getActivity(), mResultMsg, Toast.LENGTH_LONG);
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

}
