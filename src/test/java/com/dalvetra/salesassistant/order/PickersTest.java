/*
 * Checks that each picker opened from the retail order form, the 移库 form and the IMEI check screen
 * writes its choice into the field or line that opened it. Most pickers are opened from a field,
 * searched, given a row tap and handed back with answer. Clerk, settlement-unit and auditor
 * pickers update the field on their own, so the tests poll it instead. HelpDialog option lists are
 * driven with pickInDialog. transferLineWithTwoImeis builds a transfer line holding two IMEIs, and
 * scan feeds the barcode scanner a drawn camera frame.
 */
package com.dalvetra.salesassistant.order;

import static com.dalvetra.salesassistant.order.Screens.answer;
import static com.dalvetra.salesassistant.order.Screens.open;
import static com.dalvetra.salesassistant.order.Screens.pick;
import static com.dalvetra.salesassistant.order.Screens.pickInDialog;
import static com.dalvetra.salesassistant.order.Screens.row;
import static com.dalvetra.salesassistant.order.Screens.search;
import static com.dalvetra.salesassistant.order.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.CheckImeiInfoActivity;
import com.dalvetra.salesassistant.activity.OrderingActivity;
import com.dalvetra.salesassistant.activity.WarehouseShiftingActivity;
import com.dalvetra.salesassistant.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each order-line picker hands its choice back into the line that opened it (result code or event). */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    @Test
    public void goodsLineAndHeadPickersFillTheirFields() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        View form = o.getWindow().getDecorView();
        View goods = row(o, R.id.ordering_llyt_products, 0);
        // Warehouse, clerk, settlement-unit and IMEI pickers all list their rows in
        // installment_help_lv, so that id is reused across different screens.
        Activity warehouses = open(o, goods.findViewById(R.id.item_ordering_product_tv_warehouse));
        pick(warehouses, R.id.installment_help_lv, 0);
        answer(o, warehouses);
        assertEquals("旗舰店仓", text(goods, R.id.item_ordering_product_tv_warehouse));
        Activity products = open(o, goods.findViewById(R.id.item_ordering_product_tv_product));
        search(products, "耳机");
        pick(products, R.id.selling_point_lv_search, 0);
        answer(o, products);
        assertEquals("华为 FreeBuds 5 无线耳机", text(goods, R.id.item_ordering_product_tv_product));
        // Once the earphones are picked, the price field holds 599.00 and the line's IMEI field is
        // disabled.
        assertEquals("599.00", text(goods, R.id.item_ordering_product_et_price));
        assertFalse(goods.findViewById(R.id.item_ordering_product_tv_imei).isEnabled());
        goods.findViewById(R.id.item_ordering_product_tv_product_mark).performClick();
        pickInDialog(o, "HelpDialog", 1);
        assertEquals("赠品", text(goods, R.id.item_ordering_product_tv_product_mark));
        Activity clerks = open(o, goods.findViewById(R.id.item_ordering_product_tv_salesclerk2));
        search(clerks, "李四");
        pick(clerks, R.id.installment_help_lv, 0);
        TestApp.waitFor(() -> "李四".equals(text(goods, R.id.item_ordering_product_tv_salesclerk2)));

        // Head fields open HelpDialog options by index: option 0 of the card type is 身份证 and
        // option 1 of the retail way is 快递配送.
        o.findViewById(R.id.ordering_tv_card_type).performClick();
        pickInDialog(o, "HelpDialog", 0);
        assertEquals("身份证", text(form, R.id.ordering_tv_card_type));
        o.findViewById(R.id.ordering_tv_retail_way).performClick();
        pickInDialog(o, "HelpDialog", 1);
        assertEquals("快递配送", text(form, R.id.ordering_tv_retail_way));
        o.findViewById(R.id.ordering_cb_company).performClick();
        pickInDialog(o, "HelpDialog", 1);
        assertEquals("达维通讯万达店", text(form, R.id.ordering_cb_company));

        goods.findViewById(R.id.item_ordering_product_tv_add).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CaptureActivity scanner = open(o, row(o, R.id.ordering_llyt_products, 1).findViewById(R.id.item_ordering_product_ibtn_scan));
        scan(scanner, "353100000000052");
        answer(o, scanner);
        View scanned = row(o, R.id.ordering_llyt_products, 1);
        // The lookup started by the scan answers later, so the product name is polled before the
        // asserts.
        TestApp.waitFor(() -> text(scanned, R.id.item_ordering_product_tv_product).length() > 0);
        assertEquals("苹果 iPhone 15 256G 蓝色", text(scanned, R.id.item_ordering_product_tv_product));
        assertEquals("353100000000052", text(scanned, R.id.item_ordering_product_tv_imei));
    }

    @Test
    public void theKeyboardsSearchKeySearchesTheProductPicker() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        View goods = row(o, R.id.ordering_llyt_products, 0);
        Activity products = open(o, goods.findViewById(R.id.item_ordering_product_tv_product));
        EditText box = products.findViewById(R.id.common_search_et_input);
        box.setText("耳机");
        box.onEditorAction(R.id.search);   // the soft keyboard's 搜索 key: the layout's imeActionId, no key event
        pick(products, R.id.selling_point_lv_search, 0);
        answer(o, products);
        assertEquals("华为 FreeBuds 5 无线耳机", text(goods, R.id.item_ordering_product_tv_product));
    }

    @Test
    public void packageAndInstalmentLinePickersFillTheirFields() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        View form = o.getWindow().getDecorView();
        // The job number picker lists in combos_help_lv, as the package and scheme pickers do.
        Activity jobs = open(o, R.id.ordering_tv_job_number);
        pick(jobs, R.id.combos_help_lv, 0);
        answer(o, jobs);
        assertEquals("YD310101", text(form, R.id.ordering_tv_job_number));

        o.findViewById(R.id.ordering_cb_combos).performClick();
        View pack = row(o, R.id.ordering_llyt_combos, 0);
        Activity packages = open(o, pack.findViewById(R.id.item_ordering_combos_tv_name));
        pick(packages, R.id.combos_help_lv, 0);
        answer(o, packages);
        assertEquals("移动宽带融合套餐158元", text(pack, R.id.item_ordering_combos_tv_name));
        assertEquals("158.00", text(pack, R.id.item_ordering_combos_et_amount1));
        assertEquals("中国移动上海分公司", text(pack, R.id.item_ordering_combos_tv_jsdw));
        assertEquals("￥158.00", text(form, R.id.ordering_tv_total_money));
        Activity schemes = open(o, pack.findViewById(R.id.item_ordering_combos_tv_scheme));
        pick(schemes, R.id.combos_help_lv, 0);
        answer(o, schemes);
        assertEquals("移动合约佣金方案", text(pack, R.id.item_ordering_combos_tv_scheme));
        Activity units = open(o, pack.findViewById(R.id.item_ordering_combos_tv_jsdw));
        search(units, "联通");
        pick(units, R.id.installment_help_lv, 0);
        TestApp.waitFor(() -> "中国联通上海分公司".equals(text(pack, R.id.item_ordering_combos_tv_jsdw)));
        Activity clerks = open(o, pack.findViewById(R.id.item_ordering_combos_tv_salesclerk2));
        search(clerks, "李四");
        pick(clerks, R.id.installment_help_lv, 0);
        TestApp.waitFor(() -> "李四".equals(text(pack, R.id.item_ordering_combos_tv_salesclerk2)));
        pack.findViewById(R.id.item_ordering_combos_tv_type).performClick();
        pickInDialog(o, "HelpDialog", 0);
        assertEquals("新入网", text(pack, R.id.item_ordering_combos_tv_type));
        pack.findViewById(R.id.item_ordering_combos_tv_ywtype).performClick();
        pickInDialog(o, "HelpDialog", 0);
        assertEquals("套餐", text(pack, R.id.item_ordering_combos_tv_ywtype));
        NewErpOrderTest.typeImei(o, 0, "0000000052");
        pack.findViewById(R.id.item_ordering_combos_ibtn_glimei).performClick();
        pickInDialog(o, "HelpDialog", 0);
        assertEquals("353100000000052", text(pack, R.id.item_ordering_combos_tv_glimei));

        Activity stages = open(o, R.id.ordering_cb_installment);
        pick(stages, R.id.installment_help_lv, 0);
        answer(o, stages);
        View stage = row(o, R.id.ordering_llyt_installments, 0);
        // Picking again from the line's name replaces that line instead of adding one. The count
        // stays 1, and the line now shows 花呗分期12期 at 3.00%.
        Activity again = open(o, stage.findViewById(R.id.item_ordering_installment_tv_name));
        pick(again, R.id.installment_help_lv, 1);
        answer(o, again);
        assertEquals(1, ((android.view.ViewGroup) o.findViewById(R.id.ordering_llyt_installments)).getChildCount());
        assertEquals("花呗分期12期", text(stage, R.id.item_ordering_installment_tv_name));
        assertEquals("3.00%", text(stage, R.id.item_ordering_installment_tv_yjbl));
    }

    @Test
    public void aTapOnTheMemberPickersFooterPicksNothing() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        Activity vip = open(o, R.id.ordering_tv_vip);
        search(vip, "陈晓明");
        ListView lv = vip.findViewById(R.id.vip_help_lv);
        // The wait needs more rows than footers so that real results are in. The last adapter
        // position is the footer, and tapping it must leave the picker open.
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > lv.getFooterViewsCount());
        int footer = lv.getAdapter().getCount() - 1;
        lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, footer);
        assertFalse(vip.isFinishing());
    }

    @Test
    public void theImeiCheckOfATransferLineHandsBackTheLineLessTheImeiDeleted() {
        WarehouseShiftingActivity shift = transferLineWithTwoImeis();
        View line = row(shift, R.id.warehouse_shifting_llyt_products, 0);
        // The transfer line shows how many IMEIs it holds, here 串号：2.
        assertEquals("串号：2", text(line, R.id.item_warehouse_shifting_product_tv_imei));

        CheckImeiInfoActivity check = open(shift, line.findViewById(R.id.item_warehouse_shifting_product_tv_imei));
        assertEquals("2", text(check.getWindow().getDecorView(), R.id.imei_info_tv_qty));
        ((CheckBox) check.findViewById(R.id.imei_info_cb_edit)).setChecked(true);
        ListView lv = check.findViewById(R.id.imei_info_lv);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.item_check_info_ibtn_del).performClick();
        assertEquals("1", text(check.getWindow().getDecorView(), R.id.imei_info_tv_qty));
        check.onBackPressed();
        answer(shift, check);
        assertEquals("串号：1", text(row(shift, R.id.warehouse_shifting_llyt_products, 0), R.id.item_warehouse_shifting_product_tv_imei));
    }

    @Test
    public void theKeyboardsSearchKeyFiltersThePackagePicker() {
        OrderingActivity o = TestApp.open(TestApp.loginNew(), "零售开单");
        o.findViewById(R.id.ordering_cb_combos).performClick();
        View pack = row(o, R.id.ordering_llyt_combos, 0);
        Activity packages = open(o, pack.findViewById(R.id.item_ordering_combos_tv_name));
        ListView lv = packages.findViewById(R.id.combos_help_lv);
        // Waiting for more than one package first makes the drop to exactly one row a real result
        // of the search.
        TestApp.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 1);
        EditText box = packages.findViewById(R.id.common_search_et_input);
        box.setText("冰激凌");
        box.onEditorAction(R.id.search);   // the soft keyboard's search key: the field's imeActionId, no key event
        TestApp.waitFor(() -> lv.getAdapter().getCount() == 1);
        pick(packages, R.id.combos_help_lv, 0);
        answer(o, packages);
        assertEquals("联通冰激凌套餐199元", text(pack, R.id.item_ordering_combos_tv_name));
    }

    @Test
    public void deletingAnImeiFoundBySearchHandsBackTheOthers() {
        WarehouseShiftingActivity shift = transferLineWithTwoImeis();
        View line = row(shift, R.id.warehouse_shifting_llyt_products, 0);

        CheckImeiInfoActivity check = open(shift, line.findViewById(R.id.item_warehouse_shifting_product_tv_imei));
        ListView lv = check.findViewById(R.id.imei_info_lv);
        // The first IMEI is used as the search text, which narrows the list to one row. Deleting
        // that row still hands back the IMEI the filter hid, so the line shows 串号：1.
        String first = text(lv.getAdapter().getView(0, null, lv), R.id.item_check_info_tv_imei);
        search(check, first);
        assertEquals(1, lv.getAdapter().getCount());
        ((CheckBox) check.findViewById(R.id.imei_info_cb_edit)).setChecked(true);
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.item_check_info_ibtn_del).performClick();
        check.onBackPressed();
        answer(shift, check);
        assertEquals("串号：1", text(row(shift, R.id.warehouse_shifting_llyt_products, 0), R.id.item_warehouse_shifting_product_tv_imei));
    }

    /** 移库 with one product line that has two IMEIs picked. */
    private static WarehouseShiftingActivity transferLineWithTwoImeis() {
        // Picks the source warehouse and the iPhone 15 256G product. It then taps rows 0 and 1 of
        // the multi-choice IMEI picker and confirms, so the line starts with two IMEIs.
        WarehouseShiftingActivity shift = TestApp.open(TestApp.loginNew(), "移库");
        Activity from = open(shift, R.id.warehouse_shifting_tv_warehouse);
        pick(from, R.id.installment_help_lv, 0);
        answer(shift, from);
        Activity products = open(shift, R.id.warehouse_shifting_btn_add_product);
        search(products, "iPhone 15 256G");
        pick(products, R.id.selling_point_lv_search, 0);
        answer(shift, products);
        View line = row(shift, R.id.warehouse_shifting_llyt_products, 0);
        Activity imeis = open(shift, line.findViewById(R.id.item_warehouse_shifting_product_btn_imei));
        pick(imeis, R.id.installment_help_lv, 0);
        pick(imeis, R.id.installment_help_lv, 1);
        imeis.findViewById(R.id.cust_multi_choice_btn_confirm).performClick();
        answer(shift, imeis);
        return shift;
    }

    /** Plays the camera: hands the scanner a preview frame (NV21) showing the code as a barcode. */
    private static void scan(CaptureActivity scanner, String code) {
        try {
            // The CODE_128 barcode is drawn into the luminance plane of an NV21 frame, with dark
            // modules as 0 and light ones as 255. NV21 adds a chroma plane half that size, so the
            // buffer is width×height×3/2 bytes, 72000 for 400×120. The chroma part is left zero.
            BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 120);
            byte[] frame = new byte[m.getWidth() * m.getHeight() * 3 / 2];
            for (int y = 0; y < m.getHeight(); y++) {
                for (int x = 0; x < m.getWidth(); x++) frame[y * m.getWidth() + x] = (byte) (m.get(x, y) ? 0 : 255);
            }
            scanner.decodeFrame(frame, m.getWidth(), m.getHeight());
        } catch (WriterException e) {
            // If the barcode cannot be encoded the frame cannot be built, so the test fails with
            // an AssertionError that carries the cause.
            throw new AssertionError(e);
        }
    }
}
