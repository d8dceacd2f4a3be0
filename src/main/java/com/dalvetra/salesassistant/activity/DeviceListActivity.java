/*
 * Lets the user pick a Bluetooth device. On creation, paired devices fill the upper list, and a
 * discovery run fills the lower list through a broadcast receiver that skips devices already
 * paired. The refresh button restarts discovery. A tap on either list stops discovery and returns
 * the device's address with RESULT_OK; leaving any other way returns the RESULT_CANCELED set at
 * start. The receiver is registered only after an adapter is found, and a flag records that so
 * onDestroy unregisters only what was registered.
 */
package com.dalvetra.salesassistant.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.DeviceAdapter;

/**
 * 选择蓝牙打印机：上面列出已配对的设备，下面列出搜索到的其他设备。
 * 点选一个设备后以 RESULT_OK 返回，设备的 MAC 地址放在 EXTRA_DEVICE_ADDRESS 中。
 */
public class DeviceListActivity extends BaseActivity {

    /**
     * 返回结果中设备地址的键
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBluetoothAdapter;
    private ListView lv_paired, lv_other;
    private DeviceAdapter pairedAdapter, otherAdapter;
    private Button btn_flush;
    /**
     * True only once registerReceiver has run; a screen closed early for lack of an adapter must
     * not unregister.
     */
    private boolean isReceiverRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bluetooth_device_list);
        // 没选设备就返回时结果为取消
        setResult(RESULT_CANCELED);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth. Finishing here skips
        // initView and registration, which is why onDestroy checks both the adapter and the flag.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        initView();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the first doDiscovery, so no ACTION_FOUND from that first run can
        // arrive before the receiver is listening.
        registerReceiver(mReceiver, filter);
        isReceiverRegistered = true;

        for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
            pairedAdapter.addDevice(device);
        }
        doDiscovery();
    }

    private void initView() {
        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        lv_paired = (ListView) findViewById(R.id.lv_paired_device);
        lv_other = (ListView) findViewById(R.id.lv_other_device);
        btn_flush = (Button) findViewById(R.id.btn_flush);
        Button btn_print = (Button) findViewById(R.id.btn_print);

        tv_title.setText("选择蓝牙打印机");
        // 这里只选设备，不打印
        btn_print.setVisibility(View.GONE);

        pairedAdapter = new DeviceAdapter(this);
        otherAdapter = new DeviceAdapter(this);
        lv_paired.setAdapter(pairedAdapter);
        lv_other.setAdapter(otherAdapter);

        ibtn_back.setOnClickListener(this);
        btn_flush.setOnClickListener(this);
        lv_paired.setOnItemClickListener(this);
        lv_other.setOnItemClickListener(this);
    }

    /**
     * 搜索附近的蓝牙设备，结果在广播中加入"其他设备"列表
     */
    private void doDiscovery() {
        // A running search is cancelled and the lower list cleared, so a refresh shows only
        // devices found by the new run.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        otherAdapter.clear();
        btn_flush.setText("正在搜索...");
        // startDiscovery returns false when no search can start, for example with Bluetooth off.
        // No ACTION_DISCOVERY_FINISHED will follow to reset the button, so it is reset here.
        if (!mBluetoothAdapter.startDiscovery()) {
            btn_flush.setText("搜索设备");
            Toast.makeText(getApplicationContext(), "无法搜索设备，请确认蓝牙已打开", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.common_ibtn_back) {
            finish();
        } else if (id == R.id.btn_flush) {
            doDiscovery();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 正在搜索会拖慢接下来的连接
        mBluetoothAdapter.cancelDiscovery();
        // parent is whichever list was tapped, so one handler serves both adapters; the item is
        // cast to BluetoothDevice.
        BluetoothDevice device = (BluetoothDevice) parent.getItemAtPosition(position);
        Intent intent = new Intent();
        // Only the address string is returned, not the device object.
        intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is null when the screen was closed in onCreate for lack of Bluetooth.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.cancelDiscovery();
        }
        if (isReceiverRegistered) {
            unregisterReceiver(mReceiver);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 已配对的设备已在上面的列表里
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    otherAdapter.addDevice(device);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                btn_flush.setText("搜索设备");
                // Paired devices do not count here: the toast appears whenever the run ends with
                // the lower list empty.
                if (otherAdapter.getCount() == 0) {
                    Toast.makeText(getApplicationContext(), "没有搜索到其他设备", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
