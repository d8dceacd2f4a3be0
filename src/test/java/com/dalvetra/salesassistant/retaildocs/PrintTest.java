package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.BluetoothChatService;
import com.dalvetra.salesassistant.activity.DeviceListActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;

import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** A bill printed from the order list on the Bluetooth printer chosen for it. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private ActivityController<RetailOrderActivity> screen;
    private Printer printer;

    /**
     * The list screen is closed as the user leaves it, which ends its Bluetooth connection. Closing
     * a socket does not wake Robolectric's blocked accept() and read() as it wakes a device's, so
     * the connection threads the screen closed are woken here.
     */
    @After
    public void leave() throws InterruptedException {
        if (screen != null) screen.pause().stop().destroy();
        if (printer != null) printer.close();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith(BluetoothChatService.class.getName() + "$")) {
                    t.interrupt();
                    t.join(2000);
                    break;
                }
            }
        }
    }

    @Test
    public void aSaleIsPrintedOnTheChosenPrinterAndAgainWithoutAsking() throws Exception {
        MainActivity main = TestApp.loginNew();
        assertEquals(1, MainActivity.bluetooth_print);   // the company prints over Bluetooth
        printer = new Printer("票据打印机");
        String sale = Bills.collect(Bills.retailOrder("殷天正", "13900000071", "P009", 2, 199), 398);
        screen = Ui.open(main, "收款");
        RetailOrderActivity orders = screen.get();
        ((ViewPager) orders.findViewById(R.id.common_vp)).setCurrentItem(1);
        View row = Ui.row(Ui.tab(orders, 1), sale);
        row.findViewById(R.id.item_order_btn_print).performClick();

        DeviceListActivity devices = TestApp.next(orders);   // no printer chosen yet
        Ui.pick(devices, R.id.lv_paired_device, "票据打印机");
        Ui.back(devices, orders);
        TestApp.waitFor(() -> printer.printed().contains("欢迎下次光临"));
        String receipt = printer.printed();
        assertTrue(receipt, receipt.startsWith("\u001b@"));   // ESC @: the printer is reset first
        assertTrue(receipt, receipt.contains("达维通讯旗舰店小票单") && receipt.contains("单号：" + sale) && receipt.contains("会员：殷天正")
                && receipt.contains("华为 66W 快充充      2       398\n电器\n")
                && receipt.contains("收银合计：￥398.00\n现金:￥398;") && receipt.contains("收银员：张三") && receipt.contains("订单类型：零售")
                && receipt.contains("门店地址：上海市黄浦区南京东路100号"));

        row.findViewById(R.id.item_order_btn_print).performClick();   // still connected: printed at once
        TestApp.waitFor(() -> printer.printed().length() > receipt.length() && printer.printed().endsWith(receipt.substring(receipt.indexOf("欢迎"))));
        for (Intent started; (started = shadowOf(orders).getNextStartedActivity()) != null; ) {
            assertFalse(started.toString(), started.getComponent() != null && started.getComponent().getClassName().equals(DeviceListActivity.class.getName()));
        }
    }

    @Test
    public void aReceiptIsPrintedWithoutTheStoreLogoWhenTheLogoCannotLoad() throws Exception {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");   // 万达店: its logo's address does not answer
        printer = new Printer("票据打印机");
        String order = Bills.retailOrder("紫衫龙王", "13900000073", "P009", 1, 199);
        screen = Ui.open(main, "收款");
        RetailOrderActivity orders = screen.get();
        Ui.row(orders.findViewById(R.id.order_lv), order).findViewById(R.id.item_order_btn_print).performClick();
        DeviceListActivity devices = TestApp.next(orders);
        Ui.pick(devices, R.id.lv_paired_device, "票据打印机");
        Ui.back(devices, orders);
        TestApp.waitFor(() -> printer.printed().contains("欢迎下次光临"));
        assertTrue(printer.printed(), printer.printed().contains("达维通讯万达店小票单") && printer.printed().contains("单号：" + order));
    }

    @Test
    public void printingNeedsBluetoothAndAPrinterThatAnswers() throws Exception {
        MainActivity main = TestApp.loginNew();
        printer = new Printer("票据打印机");
        shadowOf(printer.socket).setConnectException(new IOException("printer off"));
        printer.socket.close();   // switched off: connecting fails
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        String order = Bills.retailOrder("白眉鹰王", "13900000072", "P009", 1, 199);
        screen = Ui.open(main, "收款");
        RetailOrderActivity orders = screen.get();
        Intent ask = shadowOf(orders).getNextStartedActivity();   // the screen asks to turn Bluetooth on
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        View row = Ui.row(orders.findViewById(R.id.order_lv), order);
        assertEquals("请先打开蓝牙", Ui.toastOf(row.findViewById(R.id.item_order_btn_print)));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        row.findViewById(R.id.item_order_btn_print).performClick();
        DeviceListActivity devices = TestApp.next(orders);
        Ui.pick(devices, R.id.lv_paired_device, "票据打印机");
        Ui.back(devices, orders);
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("蓝牙打印机连接失败，请检查打印机是否开启！", Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message));
        assertEquals("", printer.printed());
    }
}
