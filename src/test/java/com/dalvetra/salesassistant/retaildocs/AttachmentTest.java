/*
 * Runs one 采购订单 flow end to end under Robolectric. It writes a small JPEG and a UTF-8 text file to
 * the app's external cache, then fills the order through its pickers. It attaches both files by
 * handing the gallery and file-chooser results straight back to the upload screen, commits and
 * confirms the bill, then finds it in the tracking list and opens each attachment from the detail.
 * The two local files are the state the steps share: they go up with the bill, and their bytes are
 * the expected values when the downloaded copies are read back.
 */
package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.AttachmentUploadActivity;
import com.dalvetra.salesassistant.activity.BigPictureActivity;
import com.dalvetra.salesassistant.activity.OrderInfoActivity;
import com.dalvetra.salesassistant.activity.PurchaseOrderActivity;
import com.dalvetra.salesassistant.activity.PurchaseOrderSearchActivity;
import com.dalvetra.salesassistant.activity.ReadAttachmentActivity;
import com.tencent.smtt.sdk.TbsReaderView;
import com.zhihu.matisse.ui.MatisseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Pictures and files attached to a bill, uploaded with it and opened again from its detail.
 * Of the bill screens only 采购订单 has attachments switched on (MainActivity.attach_po).
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentTest {

    @Test
    public void aPhotoAndAFileGoUpWithTheBillAndOpenFromItsDetail() throws Exception {
        MainActivity main = TestApp.loginNew();
        // The permissions are granted to the application before any screen starts, so the attach
        // steps below run without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "到货照片.jpg");
        // This is a 64 by 48 single-colour bitmap saved as JPEG at quality 90. The later
        // comparison checks the file's bytes, not the bitmap's pixels.
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(90, 140, 200));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File quote = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "报价单.txt");
        try (FileOutputStream out = new FileOutputStream(quote)) {
            // The downloaded copy is decoded as UTF-8 and compared with this text, so its Chinese
            // characters check the encoding on both ways.
            out.write("FreeBuds 5 进价 380 元".getBytes(StandardCharsets.UTF_8));
        }

        PurchaseOrderActivity order = TestApp.open(main, "采购订单-移动端");
        pick(order, R.id.purchase_order_llyt_supplier, "华为授权代理商");
        pick(order, R.id.purchase_order_llyt_invoice_title, "达维通讯旗舰店");
        order.findViewById(R.id.item_purchase_order_product_tv_product).performClick();
        Activity product = TestApp.next(order);
        // The product screen is filtered by keyword first, and only then is a row picked by its
        // shown text.
        Ui.search(product.findViewById(R.id.common_search_et_input), "FreeBuds");
        Ui.pick(product, R.id.selling_point_lv_search, "华为 FreeBuds 5 无线耳机");
        Ui.back(product, order);
        pick(order, R.id.item_purchase_order_product_tv_warehouse, "旗舰店仓");
        ((EditText) order.findViewById(R.id.item_purchase_order_product_et_qty)).setText("5");

        order.findViewById(R.id.ordering_cb_attach).performClick();
        AttachmentUploadActivity attach = TestApp.next(order);
        GridView photos = attach.findViewById(R.id.attachment_upload_gv);
        photos.getAdapter().getView(0, null, photos).performClick();   // the add tile opens the photo picker
        Intent gallery = shadowOf(attach).getNextStartedActivity();
        assertEquals(MatisseActivity.class.getName(), gallery.getComponent().getClassName());
        ArrayList<Uri> chosen = new ArrayList<>();
        chosen.add(Uri.fromFile(photo));
        // The gallery's answer is made by hand: a RESULT_OK intent whose selection extra holds the
        // one photo Uri.
        shadowOf(attach).receiveResult(gallery, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra(MatisseActivity.EXTRA_RESULT_SELECTION, chosen));
        GridView files = attach.findViewById(R.id.attachment_upload_gv_file);
        files.getAdapter().getView(0, null, files).performClick();   // and the file tile the system's file chooser
        Intent chooser = shadowOf(attach).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        shadowOf(attach).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(quote)));
        assertEquals(2, photos.getAdapter().getCount());   // the photo and the add tile
        attach.findViewById(R.id.attachment_upload_btn_confirm).performClick();
        Ui.back(attach, order);

        order.findViewById(R.id.purchase_order_btn_commit).performClick();
        Ui.confirm(order, "ExecuteDialog");
        // The approval prompt is a plain Dialog, not a tagged fragment, so the test polls the
        // latest shown dialog until the one holding the right button appears.
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_free_audit_btn_right) != null);
        Dialog approver = ShadowDialog.getLatestDialog();
        approver.findViewById(R.id.dlg_free_audit_btn_right).performClick();   // saved; sent for approval later

        PurchaseOrderSearchActivity track = TestApp.open(main, "采购订单跟踪-移动端");
        ListView list = track.findViewById(R.id.retail_downpayment_search_lv);
        // The row is matched by its fields joined with bars. The expected 订货金额 of 1900 is the 5
        // ordered pieces times 380.
        Ui.tap(list, Ui.row(list, "|供应商：|华为授权代理商|制单人：|张三|业务员：|张三|订货数量：|5|订货金额：|1900|"));
        OrderInfoActivity detail = TestApp.next(track);
        ListView lines = detail.findViewById(R.id.order_info_lv);
        // The test waits until the attachment names show, then asserts the whole 附件 row text: both
        // names in the order they were added, the photo first.
        TestApp.waitFor(() -> Ui.rows(lines).contains("报价单.txt"));
        assertTrue(Ui.rows(lines), Ui.rows(lines).contains("附件|到货照片.jpg|\n报价单.txt|\n"));

        Ui.row(lines, "到货照片.jpg").findViewById(R.id.item_order_info_tv_url).performClick();   // downloaded, then shown
        BigPictureActivity picture = TestApp.next(detail);
        // The picture screen gets a local file path in its image extra. Equal bytes show the photo
        // came back from the server unchanged.
        File shown = new File(picture.getIntent().getStringExtra("image"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(shown.toPath()));
        Ui.row(lines, "报价单.txt").findViewById(R.id.item_order_info_tv_url).performClick();   // other files go to the X5 reader
        ReadAttachmentActivity reader = TestApp.next(detail);
        // The reader screen gets the downloaded path in fileName. That file is read back as UTF-8
        // to match the quote text.
        File read = new File(reader.getIntent().getStringExtra("fileName"));
        assertEquals("FreeBuds 5 进价 380 元", new String(Files.readAllBytes(read.toPath()), StandardCharsets.UTF_8));
        // The X5 core is downloaded at run time on a phone; without it preOpen refuses the file, so the
        // screen stays open with its reader empty, and back closes it (the reader stopped on destroy).
        ViewGroup box = reader.findViewById(R.id.read_attachment_container);
        // The container's first child is the reader view, and it has no children, which matches
        // the refused file described above.
        assertTrue(box.getChildAt(0) instanceof TbsReaderView);
        assertEquals(0, ((ViewGroup) box.getChildAt(0)).getChildCount());
        reader.findViewById(R.id.common_ibtn_back).performClick();
        assertTrue(reader.isFinishing());
        // The screen is finishing but its activity still exists, so its controller is driven
        // through pause, stop and destroy to end its lifecycle.
        TestApp.controller(reader).pause().stop().destroy();
    }

    /** Opens the picker behind the view, chooses the row with the text and hands it back. */
    private static void pick(Activity screen, int view, String text) {
        screen.findViewById(view).performClick();
        Activity picker = TestApp.next(screen);
        // All three pickers in this test list their rows in installment_help_lv. The row is chosen
        // by its text, not by its position.
        Ui.pick(picker, R.id.installment_help_lv, text);
        Ui.back(picker, screen);
    }
}
