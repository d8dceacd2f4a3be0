/*
 * Owns one BluetoothChatService for the life of the service and exposes it to bound screens;
 * connect() always asks for a secure link. Every event from the chat service passes through
 * mHandler. mHandler updates CANPRINT, sends broadcasts limited to this app's package, and then
 * forwards a copy to the screen's Messenger. On MESSAGE_DEVICE_NAME it sends the status query, and
 * the first byte of each read reply decides whether printing is allowed. The Messenger comes from
 * the last start or bind Intent that carried one, and onDestroy stops the connection.
 */
package com.dalvetra.salesassistant.activity;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * 蓝牙打印服务：在后台保持与打印机的连接（ScanBluetoothActivity 启动并绑定）。
 * 启动/绑定的 Intent 中 "Handler" 为界面的 Messenger，连接状态和事件按 BluetoothChatService 的消息转发给它。
 * 连上打印机后先查询打印机状态，打印机应答且在线时 CANPRINT 为 true，并发出 "CANPRINT" 广播；
 * 离线时发 "FALSEPRINT"，连接失败时发 "CONNECTFAILED"。
 */
public class BluetoothService extends Service {
    private static final String TAG = "info-BtService-->>>";

    /**
     * ESC/POS 实时状态查询（DLE EOT 1），打印机回一个字节，第 3 位为 1 表示离线
     */
    private static final byte[] QUERY_STATUS = {0x10, 0x04, 0x01};
    /**
     * 0x08 is bit 3 counted from zero: a reply of 0x12 has it clear (online), while 0x1A has it
     * set (offline).
     */
    private static final int STATUS_OFFLINE = 0x08;

    /**
     * 打印机已应答且在线，可以打印
     */
    public boolean CANPRINT;

    private final MyBinder mBinder = new MyBinder();
    private Messenger mMessenger;
    private BluetoothChatService mChatService;

    public class MyBinder extends Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // mHandler is a field initialised during construction, before onCreate runs, so it is
        // already set when passed here.
        mChatService = new BluetoothChatService(this, mHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        takeMessenger(intent);
        // START_NOT_STICKY means the system does not recreate the service after killing it while
        // no start request is pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        takeMessenger(intent);
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mChatService.stop();
    }

    private void takeMessenger(Intent intent) {
        // An Intent without a Messenger keeps the previous one, so a later plain start or bind
        // does not cut the screen off from events.
        if (intent != null && intent.getParcelableExtra("Handler") != null) {
            mMessenger = intent.getParcelableExtra("Handler");
        }
    }

    public int getState() {
        return mChatService.getState();
    }

    public void start() {
        mChatService.start();
    }

    /**
     * 连接打印机；还没有选定设备时不连接
     */
    public void connect(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Cleared before dialing so that an earlier printer's true is not read as valid while the
        // new link's status is still unknown.
        CANPRINT = false;
        mChatService.connect(device, true);
    }

    /**
     * new Handler() binds to the looper of the thread that constructs the service, the main
     * thread, so handleMessage runs there and not on the Bluetooth worker threads.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case BluetoothChatService.MESSAGE_DEVICE_NAME:
                    // 连上后问一下打印机状态，应答在 MESSAGE_READ 里
                    mChatService.write(QUERY_STATUS);
                    break;
                case BluetoothChatService.MESSAGE_READ:
                    byte[] reply = (byte[]) msg.obj;
                    // Any data read is treated as a status reply. For example, {0x12} gives 0x12 &
                    // 0x08 == 0, so CANPRINT is true and "CANPRINT" is broadcast; an empty reply
                    // counts as not printable.
                    CANPRINT = reply.length > 0 && (reply[0] & STATUS_OFFLINE) == 0;
                    // setPackage limits delivery to receivers inside this app.
                    sendBroadcast(new Intent(CANPRINT ? "CANPRINT" : "FALSEPRINT").setPackage(getPackageName()));
                    break;
                case BluetoothChatService.MESSAGE_TOAST:
                    CANPRINT = false;
                    sendBroadcast(new Intent("CONNECTFAILED").setPackage(getPackageName()));
                    break;
                case BluetoothChatService.MESSAGE_STATE_CHANGE:
                    // Every state other than connected (none, listening after a loss, or dialing)
                    // withdraws permission to print.
                    if (msg.arg1 != BluetoothChatService.STATE_CONNECTED) {
                        CANPRINT = false;
                    }
                    break;
            }
            // Runs after the bookkeeping for every message, including what values that the switch
            // does not handle.
            forward(msg);
        }
    };

    /**
     * 把消息转给界面（只带 what、arg1、arg2 和 data，不带 obj）
     */
    private void forward(Message msg) {
        if (mMessenger == null) {
            return;
        }
        // A new Message is needed because the incoming one is recycled by the Looper once
        // handleMessage returns.
        Message copy = Message.obtain(null, msg.what, msg.arg1, msg.arg2);
        copy.setData(msg.getData());
        try {
            mMessenger.send(copy);
        } catch (RemoteException e) {
            Log.e(TAG, "messenger gone", e);
            // A dead Messenger is dropped, so events go nowhere until a new start or bind Intent
            // supplies one.
            mMessenger = null;
        }
    }
}
