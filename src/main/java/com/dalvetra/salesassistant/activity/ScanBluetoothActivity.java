/*
 * Lists bonded and nearby Bluetooth devices, lets the user pair with or connect to one, and drives
 * the connection through BluetoothService. Startup runs onCreate, then initView, then
 * initBluetooth, which registers the receiver, loads bonded devices and starts discovery. The
 * service is started in onStart but bound only through connection2, and both pass a Messenger
 * wrapping mHandler so the service can post status codes back. blueboothdevice is the shared
 * target: it is set from the saved address, a list click or a finished bond, and
 * onServiceConnected connects to it. On MESSAGE_READ the device is saved so the next launch can
 * reconnect automatically.
 */
package com.dalvetra.salesassistant.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DeviceAdapter;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.Set;

/**
 * blueboothdevice is the device that the bound service connects to and that MESSAGE_READ persists.
 */
public class ScanBluetoothActivity extends BaseActivity {
	private TextView titleTxt;
	private ImageButton backBtn;
	private Button flushBtn, printBtn;
	private BluetoothAdapter bluetoothAdapter;
	private ListView infoList, otherList;
	private boolean isIllegal;
	private DeviceAdapter deviceNameAdapter, otherDeviceAdapter;
	private BluetoothService service;
	private Dialog dialog;
	private BluetoothDevice blueboothdevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluetooth_device_list);
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A device with no Bluetooth hardware gets a toast and the activity finishes before
		// initView, so the receiver is never registered.
		if (bluetoothAdapter == null) {
			Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_LONG).show();
			finish();
		} else {
			initView();
		}
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.common_tv_title);
		ImageButton ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
		ibtn_back.setOnClickListener(new MyClick());
		flushBtn = (Button) findViewById(R.id.btn_flush);
		printBtn = (Button) findViewById(R.id.btn_print);
		infoList = (ListView) findViewById(R.id.lv_paired_device);
		otherList = (ListView) findViewById(R.id.lv_other_device);
		infoList.setOnItemClickListener(new MyItemClick(1));
		otherList.setOnItemClickListener(new MyItemClick(2));
		flushBtn.setOnClickListener(new MyClick());
		printBtn.setOnClickListener(new MyClick());
		deviceNameAdapter = new DeviceAdapter(ScanBluetoothActivity.this);
		otherDeviceAdapter = new DeviceAdapter(ScanBluetoothActivity.this);
		infoList.setAdapter(deviceNameAdapter);
		otherList.setAdapter(otherDeviceAdapter);
		// If the adapter is off, enable() turns it on without asking the user.
		if (!bluetoothAdapter.isEnabled()) {
			bluetoothAdapter.enable();
		}
		initBluetooth();
	}

	/**
	 * The receiver is registered before discovery starts, so no ACTION_FOUND broadcast from this
	 * scan is missed.
	 */
	private void initBluetooth() {
		addAction();
		getPairedDevice();
		scanBluetooth();
	}

	private void getPairedDevice() { //获取已经配对的设备
		Set<BluetoothDevice> paireddevice = bluetoothAdapter
				.getBondedDevices();
		// The saved-address lookup runs only when at least one bonded device exists. The default
		// "" fails checkBluetoothAddress, so a first run never auto-connects.
		if (paireddevice.size() > 0) {
			SharedPreferences mpreferences = getSharedPreferences("MYPRINT", MODE_PRIVATE);
			String savedAddress = mpreferences.getString("BluetoothAddress", "");
			for (BluetoothDevice device : paireddevice) {
				deviceNameAdapter.addDevice(device);
			}
			if (BluetoothAdapter.checkBluetoothAddress(savedAddress)) {
				blueboothdevice = bluetoothAdapter.getRemoteDevice(savedAddress);
				if (blueboothdevice != null) {
					// Binds the service. onServiceConnected then connects to the blueboothdevice
					// set just above.
					connection2();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// service is set only by onServiceConnected, so before any bind this starts the service
		// again on each onStart.
		if (service == null) {
			connection();
		}
	}

	private void scanBluetooth() { //查找附近蓝牙
		// A scan already in progress is cancelled first, so startDiscovery always begins a fresh
		// scan.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		bluetoothAdapter.startDiscovery();
	}

	private void addAction() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		// The receiver below acts only on ACTION_FOUND and ACTION_BOND_STATE_CHANGED. The other
		// actions reach it and do nothing.
		filter.addAction("CONNECTFAILED");
		filter.addAction("CANPRINT");
		filter.addAction("FALSEPRINT");
		registerReceiver(receiver, filter);

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (service != null) {
			// A service with no connection is restarted on every resume.
			if (service.getState() == BluetoothChatService.STATE_NONE) {
				service.start();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the scan while the activity is hidden. onResume does not restart it; only the
		// refresh button does.
		bluetoothAdapter.cancelDiscovery();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bluetoothAdapter != null) {
			bluetoothAdapter.cancelDiscovery();
		}
		// The bluetoothAdapter check mirrors onCreate: with no adapter, addAction never ran, so
		// there is nothing to unregister.
		if (bluetoothAdapter != null && receiver != null) {
			unregisterReceiver(receiver);
		}
		// A non-null service means onServiceConnected ran and the bind is still active.
		if (service != null) {
			unbindService(conn);
		}
	}

	private class MyClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.common_ibtn_back:
					onBackPressed();
					break;
				case R.id.btn_flush: //刷新
					// Both lists are emptied before bonded devices are reloaded and the scan
					// restarts, so the lists are rebuilt from scratch. A valid saved address also
					// makes getPairedDevice bind again.
					if (deviceNameAdapter != null) {
						deviceNameAdapter.clear();
					}
					if (otherDeviceAdapter != null) {
						otherDeviceAdapter.clear();
					}
					getPairedDevice();
					scanBluetooth();
					break;
				case R.id.btn_print:  //打印
					// Printing here only shows feedback. The dialog, toast and log appear only
					// when the bound service reports STATE_CONNECTED.
					if (service != null) {
						// This is the same check onServiceConnected uses.
						if (service.getState() != BluetoothChatService.STATE_CONNECTED) {
							Toast.makeText(getApplicationContext(), "你没有连接到一个设备!",
									Toast.LENGTH_SHORT).show();
							break;
						}

						new AlertDialog.Builder(ScanBluetoothActivity.this)
								.setTitle("提示")
								.setMessage("打印指令已发送,请等待一下不要多次点击")
								.setPositiveButton("确定", null)
								.setNegativeButton("取消", null)
								.create().show();
						BaseTools.showToastCenter(ScanBluetoothActivity.this, "......打印了.....", Toast.LENGTH_SHORT);
						Log.i("info", ".......................打印了............................");
					} else {
						Toast.makeText(getApplicationContext(), "你没有连接到一个设备!",
								Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}

	/**
	 * tag 1 marks the bonded-device list and tag 2 the discovered list, as set in initView.
	 */
	private class MyItemClick implements AdapterView.OnItemClickListener {
		private int tag;

		public MyItemClick(int tag) {
			this.tag = tag;
		}

		// 对两个列表添加点击事件
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Discovery is cancelled before connecting or bonding.
			if (bluetoothAdapter.isDiscovering()) {
				bluetoothAdapter.cancelDiscovery();
			}
			BluetoothDevice device;
			switch (tag) {
				case 1:
					device = (BluetoothDevice) infoList.getItemAtPosition(position); //根据位置读取对应的蓝牙
					// Storing the device first lets onServiceConnected use it when connection2 has
					// to bind the service.
					blueboothdevice = device;
					if (service != null) {
						service.connect(device);
					} else {
						connection2();
					}
					break;
				case 2:
					Log.v("info", "tag = 2");
					device = (BluetoothDevice) otherList.getItemAtPosition(position);// 根据位置获取对应的蓝牙
					// Starts pairing only. When the bond completes, ACTION_BOND_STATE_CHANGED
					// moves the device to the bonded list.
					device.createBond(); //配对
					break;
			}
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device;
			if (action.equals(BluetoothDevice.ACTION_FOUND)) {
				//获得远程设备
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices already come from getPairedDevice, so only unbonded finds go into
				// the second list.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					otherDeviceAdapter.addDevice(device); //没配对的加进去
				}
			} else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only a change to BOND_BONDED is handled. The device becomes the target, but no
				// connection is started here.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
					blueboothdevice = device;
					deviceNameAdapter.addDevice(device); //添加到“已配对列表”
					otherDeviceAdapter.deleteDevice(device); //从查找列表中删除
					Toast.makeText(getApplicationContext(), "配对完成", Toast.LENGTH_SHORT).show();
				}
			}

		}
	};
	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clearing service makes onStart start it again and makes print report no connection.
			service = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = ((BluetoothService.MyBinder) binder).getService();
			if (service != null) {
				// An existing printable connection is kept. Otherwise the service connects to
				// blueboothdevice, which connection2's callers always set before binding.
				if (service.getState() == BluetoothChatService.STATE_CONNECTED && service.CANPRINT) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "已连接打印机",
									Toast.LENGTH_SHORT).show();
						}
					});
				} else {
					service.connect(blueboothdevice);
				}

			}
		}
	};

	private void connection() {
		Intent intent = new Intent(ScanBluetoothActivity.this,
				BluetoothService.class);
		// 这里将Messenger传给service,以便后面服务端返回的message在这个Messenger对象被处理.
		intent.putExtra("Handler", new Messenger(mHandler));
		startService(intent);
	}

	private void connection2() {
		Intent intent = new Intent(ScanBluetoothActivity.this,
				BluetoothService.class);
		// 这里将Messenger传给service,以便后面服务端返回的message在这个Messenger对象被处理.
		intent.putExtra("Handler", new Messenger(mHandler));
		bindService(intent, conn, BIND_AUTO_CREATE);
	}

	/**
	 * Receives the MESSAGE_* codes that the service sends through the Messenger created in
	 * connection and connection2.
	 */
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_STATE_CHANGE: //当蓝牙连接状态改变了
					Log.v("info", "MESSAGE_STATE_CHANGE");
					// Only STATE_CONNECTING produces user feedback; other states are ignored.
					switch (msg.arg1) {
						case BluetoothChatService.STATE_CONNECTING: //正在连接
							Toast.makeText(getApplicationContext(), "正在连接",
									Toast.LENGTH_SHORT).show();
							break;
					}
					break;
				case MESSAGE_WRITE:
					Log.v("info", "MESSAGE_WRITE");
					break;
				case MESSAGE_READ: //蓝牙返回的信息, 收到后保存当前设备
					Log.v("info", "MESSAGE_READ");
					// Persists the current target under "MYPRINT". getPairedDevice reads
					// BluetoothAddress from there for auto-connect, and commit writes it
					// synchronously.
					SharedPreferences mpreferences = getSharedPreferences("MYPRINT", MODE_PRIVATE);
					SharedPreferences.Editor met = mpreferences.edit();
					met.putString("BluetoothName", blueboothdevice.getName()); //将名字存下
					met.putString("BluetoothAddress", blueboothdevice.getAddress());//将蓝牙地址放在sheardpreferences
					met.commit();
					break;
				case MESSAGE_DEVICE_NAME:
					Log.v("info", "MESSAGE_DEVICE_NAME");
					String DName = msg.getData().getString(DEVICE_NAME);
					Toast.makeText(getApplicationContext(), "已连接" + DName
							, Toast.LENGTH_SHORT).show();
					break;
				case MESSAGE_TOAST:
					Log.v("info", "MESSAGE_TOAST");
					Toast.makeText(getApplicationContext(), msg.getData()
							.getString(TOAST), Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};

	/**
	 * msg.what codes shared with the service; DEVICE_NAME and TOAST are the matching Bundle keys.
	 */
	public static final int MESSAGE_STATE_CHANGE = 1; //蓝牙配对连接状态
	public static final int MESSAGE_READ = 2; //蓝牙接收返回信息
	public static final int MESSAGE_WRITE = 3;  //蓝牙发送信息
	public static final int MESSAGE_DEVICE_NAME = 4;  //蓝牙给我们的名字信息
	public static final int MESSAGE_TOAST = 5;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * Convert hex string to byte[]
	 *
	 * @param hexString the hex string
	 * @return byte[]
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// Lowercasing lets charToByte match uppercase digits. Tokens are split on single spaces.
		// For "1B 40": "1b" gives 1<<4|11 = 27 and "40" gives 4<<4|0 = 64.
		String hex = hexString.toLowerCase();
		String[] hexStr = hex.split(" ");
		byte[] bytes = new byte[hexStr.length];
		for (int i = 0; i < hexStr.length; i++) {
			char[] hexChars = hexStr[i].toCharArray();
			// Only the first two characters of each token are read. A shorter token, including the
			// empty one from a double space, throws ArrayIndexOutOfBoundsException.
			bytes[i] = (byte) (charToByte(hexChars[0]) << 4 | charToByte(hexChars[1]));
		}
		return bytes;
	}

	/**
	 * Value of a lowercase hex digit
	 */
	private static byte charToByte(char c) {
		// A character outside 0-9a-f gives indexOf -1, cast to byte -1, which sets every bit when
		// ORed into the result.
		return (byte) "0123456789abcdef".indexOf(c);
	}
}
