/*
 * Drives the retail order entry screen and the actions around saving and printing an order. A set
 * of label check boxes is built from the dictionary entries in listLabels, capped at five
 * selections, and read back as comma-joined ids and names. The company selector is locked or
 * unlocked from what the product, combo, installment and assurance rows hold. Attachments are
 * compressed and uploaded before CheckBeforeSaveTask runs. Printing fetches the saved bill and
 * hands it to a Bluetooth printer through mChatService, which is created on start and stopped on
 * destroy.
 */
package com.dalvetra.salesassistant.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.Dictionary;
import com.dalvetra.salesassistant.domain.FileUri;
import com.dalvetra.salesassistant.domain.PrintOrder;
import com.dalvetra.salesassistant.domain.SaleWay;
import com.dalvetra.salesassistant.util.BaseTools;
import com.dalvetra.salesassistant.util.GsonUtils;
import com.dalvetra.salesassistant.util.OkHttpUtils;
import com.dalvetra.salesassistant.util.PhotoUtils;
import com.dalvetra.salesassistant.util.PrintBillsUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;
import com.dalvetra.salesassistant.widget.FlowLayout;
import com.dalvetra.salesassistant.widget.LoadingDialog;
import com.dalvetra.salesassistant.zxing.CaptureActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import top.zibin.luban.Luban;

/**
 * Also serves as ClearDialog's execute listener, so a ClearDialog can call back into this screen.
 */
public class OrderingActivity extends BaseActivity implements ClearDialog.OnExecuteListener {
    private BluetoothAdapter mBluetoothAdapter;
    private ProgressDialog mProgressDialog;//连接进度对话框
    private BluetoothDevice device;// 连接的设备
    /**
     * Created lazily by setupChat or connectDevice and shared by the connect and print paths;
     * sendDataToPrinter reads its state before sending.
     */
    private BluetoothChatService mChatService = null;// 蓝牙通信对象
    private TextView tv_retailWay;
    private LinearLayout llyt_products, llyt_combos, llyt_installments, llyt_assurances;
    private CheckBox cb_company;
    private SharedPreferences sp;
    private Intent it;
    /**
     * presetBillId receives the random bill id under which attachments were uploaded, so the save
     * step that follows can link them to the order.
     */
    private String productId, presetBillId, printBillId, printBillType;
    /**
     * Label dictionary entries, kept in the same order as the check boxes in labelsLayout;
     * getLabelIds relies on child index i matching entry i.
     */
    private List<Dictionary> listLabels = new ArrayList<>();
    private FlowLayout labelsLayout;
    /**
     * Attachments to upload; FileUri entries with fileType 0 are treated as images and all others
     * as plain files.
     */
    private ArrayList<FileUri> uris;
    private String retailWayId, retailWayName;

    /**
     * Only ever re-enables cb_company and never disables it. It unlocks only when no product row
     * has an id and the combo, installment and assurance lists are empty. Product rows left with a
     * blank id count as empty, so one row with no id still unlocks it.
     */
    private void setCompanyCanSelect() {
        if (llyt_products.getChildCount() == 0) {//产品没有填写
            if (llyt_combos.getChildCount() == 0 && //套装没有填写
                    llyt_installments.getChildCount() == 0 &&//分期没有填写
                    llyt_assurances.getChildCount() == 0) {//保障没有填写
                cb_company.setEnabled(true);
                // Restores the arrow drawable that setCompanyEnabled removes, so the box looks
                // selectable again.
                Drawable drawable = getDrawable(R.drawable.sel_cb_white_bg_arrow);
                cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        } else if (llyt_products.getChildCount() > 0) {
            boolean isEmpty = true;
            for (int i = 0; i < llyt_products.getChildCount(); i++) {
                View product = llyt_products.getChildAt(i);
                TextView tv_productId = product.findViewById(R.id.item_ordering_product_tv_product_id);
                String productId = tv_productId.getText().toString();
                if (!TextUtils.isEmpty(productId)) {
                    isEmpty = false;
                    break;
                }
            }
            if (isEmpty && //已填写的产品没有填写ID
                    llyt_combos.getChildCount() == 0 &&//套装没有填写
                    llyt_installments.getChildCount() == 0 &&//分期没有填写
                    llyt_assurances.getChildCount() == 0) {//保障没有填写
                cb_company.setEnabled(true);
                Drawable drawable = getDrawable(R.drawable.sel_cb_white_bg_arrow);
                cb_company.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }
        }
    }

    /**
     * Locks the company selector once any product id is entered; a blank or null id leaves it as
     * it is.
     */
    private void setCompanyEnabled(String productId) {
        if (!TextUtils.isEmpty(productId)) {
            if (cb_company.isEnabled()) {
                cb_company.setEnabled(false);
                // Clearing the compound drawables hides the arrow, which marks the box as locked.
                cb_company.setCompoundDrawables(null, null, null, null);
            }
        }
    }

    /**
     * flag 0 builds unchecked boxes for every label and adds them to whatever the layout already
     * holds. Any other flag clears the layout first and pre-checks the labels whose dictValue
     * appears in labelNames, a comma-separated list of names.
     */
    private void setDefaultChoiceLabels(int flag, String labelNames) {
        if (flag == 0) {//新建单据 加载所有标签
            for (int i = 0; i < listLabels.size(); i++) {
                View view = View.inflate(OrderingActivity.this.getApplicationContext(), R.layout.item_label, null);
                CheckBox cb = (CheckBox) view;
                String dictValue = listLabels.get(i).getDictValue();
                cb.setText(dictValue);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Counts checked boxes in layout order after the click. When the count
                        // passes five, it unchecks the box that pushed the count over, which is
                        // the sixth checked box in layout order and not necessarily the one
                        // clicked. For example, with boxes 0 to 5 checked, box 5 is unchecked.
                        int sum = 0;
                        for (int j = 0; j < labelsLayout.getChildCount(); j++) {
                            View view = labelsLayout.getChildAt(j);
                            CheckBox childCb = (CheckBox) view;
                            if (childCb.isChecked()) {
                                sum++;
                            }
                            if (sum > 5) {//最多只能选择5个标签
                                BaseTools.showToast(getApplicationContext(), "最多只能选择5个标签！", Toast.LENGTH_SHORT);
                                childCb.toggle();
                                break;
                            }
                        }
                    }
                });
                labelsLayout.addView(cb);
            }
        } else {//复制单据 加载已选标签
            // strs stays null for an empty or null labelNames, so every box is left unchecked.
            String[] strs = null;
            if (!TextUtils.isEmpty(labelNames)) {
                strs = labelNames.split(",");
            }
            // Clearing the layout first keeps a copied bill from showing the labels twice.
            labelsLayout.removeAllViews();
            for (int i = 0; i < listLabels.size(); i++) {
                View view = View.inflate(OrderingActivity.this.getApplicationContext(), R.layout.item_label, null);
                CheckBox cb = (CheckBox) view;
                String dictValue = listLabels.get(i).getDictValue();
                cb.setText(dictValue);
                cb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int sum = 0;
                        for (int j = 0; j < labelsLayout.getChildCount(); j++) {
                            View view = labelsLayout.getChildAt(j);
                            CheckBox childCb = (CheckBox) view;
                            if (childCb.isChecked()) {
                                sum++;
                            }
                            if (sum > 5) {//最多只能选择5个标签
                                BaseTools.showToast(getApplicationContext(), "最多只能选择5个标签！", Toast.LENGTH_SHORT);
                                childCb.toggle();
                                break;
                            }
                        }
                    }
                });
                if (strs != null) {
                    // A name matches only on exact text equality, so spaces around the commas in
                    // labelNames stop a match.
                    for (int j = 0; j < strs.length; j++) {
                        if (dictValue.equals(strs[j])) {
                            cb.setChecked(true);
                        }
                    }
                }
                labelsLayout.addView(cb);
            }
        }
    }

    /**
     * Returns {ids, names}, each joined with commas with the trailing comma dropped. For example,
     * boxes 0 and 2 checked with ids "a" and "c" give ids "a,c". Both elements are null when
     * nothing is checked.
     */
    private String[] getLabelIds() {
        StringBuilder sb = new StringBuilder();
        StringBuilder sb2 = new StringBuilder();
        for (int i = 0; i < labelsLayout.getChildCount(); i++) {
            View view = labelsLayout.getChildAt(i);
            if (view instanceof CheckBox) {
                if (((CheckBox) view).isChecked()) {
                    // Uses the child index to pick the dictionary entry, so the layout must hold
                    // exactly the boxes built from listLabels, in order.
                    String id = listLabels.get(i).getId();
                    String dictValue = listLabels.get(i).getDictValue();
                    sb.append(id).append(",");
                    sb2.append(dictValue).append(",");
                }
            }
        }
        String ids = null;
        String values = null;
        if (sb.length() != 0) {
            ids = sb.substring(0, sb.length() - 1);
        }
        if (sb2.length() != 0) {
            values = sb2.substring(0, sb2.length() - 1);
        }
        return new String[]{ids, values};
    }

    /**
     * Starts the upload chain; when the upload succeeds, it continues into CheckBeforeSaveTask.
     */
    private void uploadAttachment() {
        new UploadTask().execute();
    }

    /**
     * Shows a loading dialog while uploading, then either records the upload id and moves on to
     * the pre-save check, or shows an error toast.
     */
    private class UploadTask extends AsyncTask<Void, Void, Boolean> {
        private String randomBillId, mResultMsg;
        private LoadingDialog loadingDialog3;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The id is the current time in milliseconds plus a random offset from 0 to 999,
                // made into a string. For example, 1700000000000 plus 42 gives "1700000000042".
                randomBillId = "" + (System.currentTimeMillis() + new Random().nextInt(1000));
                List<File> photos = new ArrayList<>();
                List<File> otherFiles = new ArrayList<>();
                for (FileUri fileUri : uris) {
                    int fileType = fileUri.getFileType();
                    Uri uri = fileUri.getUri();
                    // Images are resolved to a file system path through PhotoUtils so Luban can
                    // read them. Other files are built directly from the Uri's string form.
                    if (fileType == 0) {//图片
                        File file = new File(PhotoUtils.getPath(OrderingActivity.this, uri));
                        photos.add(file);
                    } else {//其他文件
                        File file = new File(uri.toString());
                        otherFiles.add(file);
                    }
                }
                // Luban compresses the photos synchronously on this background thread; files
                // smaller than the ignoreBy threshold of 150 are passed through uncompressed.
                List<File> files = Luban.with(OrderingActivity.this).load(photos).ignoreBy(150).get();
                // Images and other files are uploaded together under randomBillId with the
                // business type RETAIL_ORDER.
                String response = OkHttpUtils.upload(randomBillId, "RETAIL_ORDER", files, otherFiles);
                JSONObject json = new JSONObject(response);
                // Only resultcode 200 counts as success. Any other code keeps the server's
                // resultmsg for the toast, and any exception, such as a JSON parse or IO error,
                // falls through to return false with no message.
                if (json.getInt("resultcode") == 200) {
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog3.dismiss();
            if (success) {
                // Assigned on the main thread before the check task starts, so that task can read
                // the attachment id.
                presetBillId = randomBillId;
                new CheckBeforeSaveTask().execute();
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    // Passing 1 as the duration matches Toast.LENGTH_LONG, so server messages stay
                    // on screen longer than the generic error.
                    BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Fetches a saved bill by id and type through the common/getBill endpoint and prints it when
     * the fetch succeeds. The id and type are captured in final fields when the task is built.
     */
    private class OrderInfoTask extends AsyncTask<String, Void, Boolean> {
        private LoadingDialog loadingDialog;
        private PrintOrder order;
        private String mResultMsg;
        private final String printBillId;
        private final String printBillType;

        OrderInfoTask(String printBillId, String printBillType) {
            this.printBillId = printBillId;
            this.printBillType = printBillType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // setOnTouchOutside(false) keeps the dialog from being dismissed by an outside tap
            // while the bill is being fetched.
            loadingDialog = new LoadingDialog().setOnTouchOutside(false);
            loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                // The request envelope has requrl naming the endpoint, bizparams.data carrying the
                // query, and sysparams carrying the company code, platform, token and user id from
                // MainActivity.
                JSONObject obj1 = new JSONObject();
                obj1.put("reportCode", "FromAndroid");
                obj1.put("billId", printBillId);
                obj1.put("billType", printBillType);
                JSONObject obj3 = new JSONObject();
                obj3.put("bigGsdm", MainActivity.gsdm);
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "common/getBill");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject object12 = json.getJSONObject("returndata").getJSONObject("data");
                    if (object12 == null) {
                        return true;
                    }
                    // order stays null unless parsing succeeds, and onPostExecute prints only a
                    // non-null order.
                    order = GsonUtils.gsonToBean(object12.toString(), PrintOrder.class);
                    return true;
                } else {
                    mResultMsg = json.getString("resultmsg");
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            loadingDialog.dismiss();
            if (success) {
                if (order != null) {
                    sendDataToPrinter(order);
                }
            } else {
                if (TextUtils.isEmpty(mResultMsg)) {
                    BaseTools.showToast(getApplicationContext(), "请求出错", Toast.LENGTH_SHORT);
                } else {
                    BaseTools.showToast(getApplicationContext(), mResultMsg, 1);
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Request code 911 is the location request from bluetoothPermissions, and a denial only shows
     * a toast. Any other code is handled as a camera request: when granted, the scanner opens with
     * the request code passed as its "index" extra and result code 60.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 911) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                android.widget.Toast.makeText(this, "用户拒绝了权限", android.widget.Toast.LENGTH_SHORT).show();
            }
        } else {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent it = new Intent(OrderingActivity.this, CaptureActivity.class);
                it.putExtra("index", requestCode);
                startActivityForResult(it, 60);
            } else {
                BaseTools.showToast(getApplicationContext(), getString(R.string.open_camera_unsuccess), Toast.LENGTH_SHORT);
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Requests coarse location only when it is not yet granted, and the answer arrives under code
     * 911. Bluetooth device discovery needs this permission on recent Android versions.
     */
    private void bluetoothPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                    }, 911);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible, so the check prevents EventBus from
        // throwing on a second registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Runs on every start, so returning from the enable-Bluetooth prompt gets another chance
        // to create the chat service.
        initBluetooth();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the chat service on destroy releases the printer connection held by this
        // screen.
        EventBus.getDefault().unregister(this);
        if (mChatService != null) {
            mChatService.stop();
        }
    }

    /**
     * An absent adapter means no Bluetooth hardware, and the user only gets a toast. A disabled
     * adapter triggers the system enable prompt with request code 3. The chat service is created
     * only when Bluetooth is already on and no service exists yet.
     */
    private void initBluetooth() {
        if (mBluetoothAdapter == null) {
            android.widget.Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, 3);
            } else if (mChatService == null) {
                setupChat();
            }
        }
    }

    /**
     * Returns true only when an adapter exists and is enabled. Otherwise it opens the enable
     * prompt without waiting for the result and returns false, so the caller has to try again
     * after the user turns Bluetooth on.
     */
    private boolean isOpenBluetooth() {
        if (mBluetoothAdapter == null) {
            android.widget.Toast.makeText(getApplicationContext(), "此设备不支持蓝牙", android.widget.Toast.LENGTH_SHORT).show();
            return false;
        } else {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enabler);
                android.widget.Toast.makeText(getApplicationContext(), "请先打开蓝牙", android.widget.Toast.LENGTH_SHORT).show();
                return false;
            } else {
                return true;
            }
        }
    }

    private void setupChat() {
        mChatService = new BluetoothChatService(this, mHandler);
    }

    private void sendDataToPrinter(PrintOrder orderInfo) {
        // state 3: printer connected
        if (null != mChatService && mChatService.getState() != 3) {
            android.widget.Toast.makeText(this, "没有连接打印设备", android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("打印数据已发送,请等待一下不要多次点击")
                .setPositiveButton("确定", null)
                .create().show();
        try {
            PrintBillsUtils.printOrderInfo(this, mChatService, orderInfo);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reconnects to the printer address saved under "BluetoothAddress", and only does so when the
     * phone has at least one bonded device. With no saved address the default empty string fails
     * checkBluetoothAddress, so nothing happens.
     */
    private void getPairedDevice() {
        //查询已配对设备
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            //保存的前一次注册的设备
            String bluetoothAddress = sp.getString("BluetoothAddress", "");
            if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {//检查一下mac地址
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
                if (bluetoothDevice != null) {
                    // Wraps the address in an Intent so the same connectDevice used for the device
                    // list result can be reused.
                    Intent intent = new Intent();
                    intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, bluetoothAddress);
                    connectDevice(intent, true);
                }
            }
        }
    }

    /**
     * Same reconnect steps as getPairedDevice, but reports whether a connection attempt was
     * started, so the caller can fall back to something else when it returns false.
     */
    private boolean hasPairedDevice() {
        //查询已配对设备
        Set<BluetoothDevice> pairedDevice = mBluetoothAdapter.getBondedDevices();
        if (pairedDevice.size() > 0) {
            //保存的前一次注册的设备
            String bluetoothAddress = sp.getString("BluetoothAddress", "");
            if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {//检查一下mac地址
                BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(bluetoothAddress);
                if (bluetoothDevice != null) {
                    Intent intent = new Intent();
                    intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, bluetoothAddress);
                    connectDevice(intent, true);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Validates the address, shows the connecting dialog, creates the chat service if it is
     * missing, and starts an asynchronous connect. It reads getExtras() directly, so the Intent
     * must carry the address extra.
     */
    private void connectDevice(Intent data, boolean secure) {
        String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {//检查一下mac地址
            android.widget.Toast.makeText(this, "非常规蓝牙设备MAC地址！", android.widget.Toast.LENGTH_SHORT).show();
        } else {
            // Keeps a reference to the dialog so it can be dismissed once the connection attempt
            // reports back.
            mProgressDialog = ProgressDialog.show(this, "", "正在连接...");
            device = mBluetoothAdapter.getRemoteDevice(address);
            if (mChatService == null) {
                mChatService = new BluetoothChatService(this, mHandler);
            }
            mChatService.connect(device, secure);
        }
    }

    /**
     * Loads the dictionary entries for the outbound-method type and picks the first one marked as
     * default to fill the retail way field.
     */
    private class GetDefaultSaleWayTask extends AsyncTask<Void, Void, SaleWay> {
        private String mResultMsg;
        private LoadingDialog loadingDialog3;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog3 = new LoadingDialog();
            loadingDialog3.show(getSupportFragmentManager(), "LoadingDialog");
        }

        @Override
        protected SaleWay doInBackground(Void... params) {
            try {
                JSONObject obj1 = new JSONObject();
                obj1.put("isEffective", MainActivity.isEffective);
                obj1.put("reportCode", "FromAndroid");
                obj1.put("dictTypeName", "出库方式");
                JSONObject obj3 = new JSONObject();
                obj3.put("gsdm", MainActivity.gsdm);
                obj3.put("platform", "003");
                obj3.put("token", MainActivity.token);
                obj3.put("userid", MainActivity.userId);
                JSONObject obj0 = new JSONObject();
                obj0.put("data", obj1);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("requrl", "dictionary/getDictListByTypeName");
                jsonObject.put("bizparams", obj0);
                jsonObject.put("sysparams", obj3);
                String response = OkHttpUtils.post(1, jsonObject.toString());
                JSONObject json = new JSONObject(response);
                if (json.getInt("resultcode") == 200) {
                    JSONObject object1 = json.getJSONObject("returndata");
                    JSONArray jsonArray = object1.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        SaleWay way = GsonUtils.gsonToBean(obj.toString(), SaleWay.class);
                        // Returns the first entry whose isDefault is 1. If none is marked as
                        // default, null comes back with no message, and the field is left
                        // unchanged without a toast.
                        if (way.getIsDefault() == 1) {
                            return way;
                        }
                    }
                } else {
                    mResultMsg = json.getString("resultmsg");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(SaleWay saleWay) {
            loadingDialog3.dismiss();
            if (saleWay != null) {
                // Keeps both the id and the display name; the id is what the order carries, and
                // the name is what the field shows.
                retailWayId = saleWay.getId();
                retailWayName = saleWay.getDictValue();
                tv_retailWay.setText(retailWayName);
            } else {
                if (!TextUtils.isEmpty(mResultMsg)) {
                    Toast.makeText(OrderingActivity.this, mResultMsg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
