/*
 * Keeps at most one RFCOMM link over the serial port profile. start() keeps an AcceptThread
 * listening for incoming links, and connect() runs a ConnectThread that dials a device. Whichever
 * side succeeds calls connected(), which cancels the other threads and hands the socket to a
 * ConnectedThread for reading and writing. The thread references and mState are shared between the
 * caller's thread and the workers, and they are changed only inside code synchronized on this
 * object. Every state change and event is posted to the caller's Handler, and a failed dial or a
 * lost link calls start() again, so the service goes back to listening.
 */
package com.dalvetra.salesassistant.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 蓝牙串口（SPP）连接：连接蓝牙打印机并把打印数据发过去。不是 Android 的 Service，由各界面自己创建。
 * 连接过程在后台线程进行，状态和事件通过构造时传入的 Handler 告诉界面（msg.what 为下面的 MESSAGE_*）：
 * MESSAGE_STATE_CHANGE 连接状态变化（arg1 为新状态），MESSAGE_READ 收到对方数据，MESSAGE_WRITE 数据已发出，
 * MESSAGE_DEVICE_NAME 已连接（data 中 device_name 为设备名），MESSAGE_TOAST 连接失败（data 中 toast 为提示文字）。
 */
public class BluetoothChatService {
    private static final String TAG = "info-BtChat-->>>";

    // 连接状态，getState() 的返回值
    static final int STATE_NONE = 0;        // 无连接
    static final int STATE_LISTEN = 1;      // 等待对方连入
    static final int STATE_CONNECTING = 2;  // 正在连接
    static final int STATE_CONNECTED = 3;   // 已连接

    // 发给 Handler 的消息
    static final int MESSAGE_STATE_CHANGE = 1;
    static final int MESSAGE_READ = 2;
    static final int MESSAGE_WRITE = 3;
    static final int MESSAGE_DEVICE_NAME = 4;
    static final int MESSAGE_TOAST = 5;

    static final String DEVICE_NAME = "device_name";
    static final String TOAST = "toast";

    /**
     * Name of the service record registered when the AcceptThread opens its listening socket; it
     * goes with SPP_UUID.
     */
    private static final String SERVICE_NAME = "SalesAssistantSpp";
    /**
     * 串口服务（SPP）的标准 UUID，蓝牙打印机都提供这个服务
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Always one of the STATE_* values and guarded by this object's monitor; write() reads it to
     * refuse sending unless connected.
     */
    private int mState;

    /**
     * @param context 所在界面
     * @param handler 接收连接状态和事件的 Handler
     */
    public BluetoothChatService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
        mState = STATE_NONE;
    }

    /**
     * arg1 carries the new state and arg2 is -1. The message is posted rather than delivered
     * directly, so the Handler sees it only after the current synchronized call has returned.
     */
    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * 断开已有连接，回到等待对方连入的状态
     */
    public synchronized void start() {
        cancelConnect();
        cancelConnected();
        // An AcceptThread that has already ended (accept failed, or it handed over a connection)
        // is dropped so a fresh one is made; a live one keeps listening and is reused.
        if (mAcceptThread != null && !mAcceptThread.isAlive()) {
            cancelAccept();
        }
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /**
     * 连接设备
     *
     * @param secure true 为加密连接，false 为不加密连接
     */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        Log.i(TAG, "connect to: " + device);
        // The AcceptThread is left running, so an incoming link can still win the race while
        // dialing; connected() then closes whichever side lost.
        cancelConnect();
        cancelConnected();
        mConnectThread = new ConnectThread(device, secure);
        mConnectThread.start();
        // connect() holds the monitor until this point, and the ConnectThread needs that monitor
        // before it can call connected(), so CONNECTED can never be reported before CONNECTING.
        setState(STATE_CONNECTING);
    }

    /**
     * 连接建立后开始收发数据
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        // Everything else is cancelled, including the listener, so exactly one link is active; a
        // second incoming connection would have to wait for the next start().
        cancelConnect();
        cancelConnected();
        cancelAccept();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        // The state is set before the message, so a screen that prints on MESSAGE_DEVICE_NAME finds
        // the connection ready.
        setState(STATE_CONNECTED);

        Message msg = mHandler.obtainMessage(MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(DEVICE_NAME, device.getName());
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 断开所有连接
     */
    public synchronized void stop() {
        cancelConnect();
        cancelConnected();
        cancelAccept();
        setState(STATE_NONE);
    }

    /**
     * 发送数据（可在任意线程调用）；未连接时不发送
     */
    public void write(byte[] out) {
        ConnectedThread r;
        // Only the reference is taken under the lock; the write itself happens outside it so a
        // slow send does not block state changes. If the link is cancelled in between, the write
        // hits a closed socket and the IOException is only logged.
        synchronized (this) {
            if (mState != STATE_CONNECTED) {
                return;
            }
            r = mConnectedThread;
        }
        r.write(out);
    }

    /**
     * The three cancel helpers are not synchronized themselves; every caller is a synchronized
     * method. Each one closes the thread's socket and clears the field, so the next start() or
     * connect() builds a new thread.
     */
    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /**
     * Called from the ConnectThread without the lock; start() takes it. The Handler therefore
     * receives MESSAGE_TOAST first and then the STATE_LISTEN change.
     */
    private void connectionFailed() {
        Message msg = mHandler.obtainMessage(MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(TOAST, "无法连接设备");
        msg.setData(bundle);
        mHandler.sendMessage(msg);

        start();
    }

    /**
     * No MESSAGE_TOAST is sent for a lost link; listeners learn of it only from the state change
     * to STATE_LISTEN that start() posts.
     */
    private void connectionLost() {
        Log.i(TAG, "connection lost");
        start();
    }

    /**
     * 等待对方连入
     */
    private class AcceptThread extends Thread {
        private final BluetoothServerSocket mServerSocket;
        private volatile boolean canceled;

        /**
         * If the server socket cannot be opened, mServerSocket stays null and run() returns at
         * once, leaving no incoming path until the next start().
         */
        AcceptThread() {
            BluetoothServerSocket tmp = null;
            try {
                tmp = mAdapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
            } catch (IOException e) {
                Log.e(TAG, "listen failed", e);
            }
            mServerSocket = tmp;
        }

        @Override
        public void run() {
            if (mServerSocket == null) {
                return;
            }
            // cancel() sets canceled and also closes the server socket, which makes a blocked
            // accept() throw, so the break below ends the loop.
            while (!canceled) {
                BluetoothSocket socket;
                try {
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                if (socket == null) {
                    continue;
                }
                synchronized (BluetoothChatService.this) {
                    // An accepted socket is used only while listening or dialing and not
                    // cancelled. In the dialing case, connected() also cancels the outgoing
                    // attempt. connected() cancels this thread too, so the thread returns straight
                    // after the handover.
                    if (!canceled && (mState == STATE_LISTEN || mState == STATE_CONNECTING)) {
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                // Already connected elsewhere or stopped: this one is not needed.
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        void cancel() {
            canceled = true;
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 主动连接设备
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private final boolean mSecure;
        private BluetoothSocket mSocket;
        private volatile boolean canceled;

        ConnectThread(BluetoothDevice device, boolean secure) {
            mDevice = device;
            mSecure = secure;
        }

        @Override
        public void run() {
            // 搜索设备会拖慢连接
            mAdapter.cancelDiscovery();
            try {
                mSocket = mSecure ? mDevice.createRfcommSocketToServiceRecord(SPP_UUID)
                        : mDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // connect() blocks until the link is up or fails. cancel() from another thread
                // closes the socket to break it out, and the exception then arrives here with
                // canceled set, so no failure toast is sent.
                mSocket.connect();
            } catch (IOException e) {
                Log.e(TAG, "connect failed", e);
                closeSocket();
                if (!canceled) {
                    connectionFailed();
                }
                return;
            }
            // Under the lock, a cancel that raced with a successful connect wins: the fresh socket
            // is closed and dropped instead of being handed over.
            synchronized (BluetoothChatService.this) {
                if (canceled) {
                    closeSocket();
                    return;
                }
                // Cleared before connected() so that its cancelConnect() does not close mSocket,
                // which from now on belongs to the ConnectedThread.
                mConnectThread = null;
                connected(mSocket, mDevice);
            }
        }

        void cancel() {
            canceled = true;
            closeSocket();
        }

        private void closeSocket() {
            if (mSocket != null) {
                try {
                    mSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 已连接：读取对方发来的数据，发送数据
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mInStream;
        private OutputStream mOutStream;
        private volatile boolean canceled;

        /**
         * If getting the streams fails, a null input makes run() report the link lost at once, and
         * a null output makes write() do nothing.
         */
        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mInStream = socket.getInputStream();
                mOutStream = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "streams not available", e);
            }
        }

        @Override
        public void run() {
            if (mInStream == null) {
                connectionLost();
                return;
            }
            // Each read fills at most 1024 bytes. The message gets a copy of exactly the bytes
            // read, with the count in arg1, so the buffer can be reused at once; a one-byte reply
            // arrives as a one-element array.
            byte[] buffer = new byte[1024];
            try {
                while (true) {
                    int bytes = mInStream.read(buffer);
                    // read() returns -1 when the remote side closes. Turning that into an
                    // IOException sends it down the same path as a read error.
                    if (bytes < 0) {
                        throw new IOException("end of stream");
                    }
                    mHandler.obtainMessage(MESSAGE_READ, bytes, -1, Arrays.copyOf(buffer, bytes))
                            .sendToTarget();
                }
            } catch (IOException e) {
                // A read that ends because stop() or a new connection closed the socket is no loss.
                if (!canceled) {
                    connectionLost();
                }
            }
        }

        /**
         * Runs on the caller's thread, not on this worker. MESSAGE_WRITE carries the caller's own
         * array, not a copy.
         */
        void write(byte[] buffer) {
            if (mOutStream == null) {
                return;
            }
            try {
                mOutStream.write(buffer);
                mOutStream.flush();
                mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
            }
        }

        /**
         * Closing the socket unblocks the read in run(). canceled is set first, so that exception
         * is not reported as a lost connection.
         */
        void cancel() {
            canceled = true;
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
