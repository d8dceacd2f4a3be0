/*
 * Two QR paths are checked end to end under Robolectric. In the first, a collected retail sale's
 * 开票 button opens the e-receipt screen, and its image decodes through ZXing to the server's
 * invoice URL for that bill. In the second, one web-login code goes through the scanner twice: it
 * is confirmed the first time and refused the second. That test's two halves share state, since
 * the second confirmation fails only because the first one already used the same code.
 */
package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.AuthorizeLoginActivity;
import com.dalvetra.salesassistant.activity.CreateQRCodeActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
import com.dalvetra.salesassistant.activity.SellingPointActivity;
import com.dalvetra.salesassistant.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A sale's e-receipt QR code, a code scanned into a screen, a web login confirmed by QR. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {

    @Test
    public void aSalesReceiptCodeLeadsToItsEReceipt() throws Exception {
        MainActivity main = TestApp.loginNew();
        // Bills.collect returns the collected sale's id, which the invoice URL must carry as
        // billId.
        String sale = Bills.collect(Bills.retailOrder("韦一笑", "13900000061", "P009", 1, 199), 199);
        RetailOrderActivity orders = TestApp.open(main, "收款");
        ((android.support.v4.view.ViewPager) orders.findViewById(R.id.common_vp)).setCurrentItem(1);
        Ui.row(Ui.tab(orders, 1), sale).findViewById(R.id.item_order_btn_invoice).performClick();   // 开票
        CreateQRCodeActivity receipt = TestApp.next(orders);
        assertEquals("电子小票", Ui.text(receipt, R.id.common_tv_title));
        ImageView image = receipt.findViewById(R.id.create_qrcode_iv);
        // The QR bitmap is set on the image some time after the screen opens, so the test polls
        // until the drawable is a BitmapDrawable before casting it.
        TestApp.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);

        Bitmap code = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        // Copies the ARGB pixels with a stride equal to the width, the packed row layout
        // RGBLuminanceSource expects.
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // HybridBinarizer thresholds the luminance into black and white, and MultiFormatReader
        // tries its known formats; decode throws if no code is found, which fails the test.
        String url = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        assertEquals(TestApp.server() + "invoice?billId=" + sale, url);
    }

    @Test
    public void aScannedWebLoginCodeIsConfirmedOnce() throws Exception {
        MainActivity main = TestApp.loginNew();
        // Grants the camera permission to the Robolectric application before the scan button is
        // tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // A 240×240 module matrix of the login token; Ui.frame turns it into an NV21 preview frame
        // of the same size for decodeFrame.
        BitMatrix webLogin = new QRCodeWriter().encode("pc-login-7f3a91_safebabe", BarcodeFormat.QR_CODE, 240, 240);
        SellingPointActivity point = TestApp.open(main, "卖点");

        point.findViewById(R.id.common_search_ibtn_scan).performClick();
        CaptureActivity camera = TestApp.next(point);
        // 240*360 is the NV21 size of a 240×240 frame: 57600 luminance bytes plus half as many
        // colour bytes, 86400 in all.
        assertFalse(camera.decodeFrame(new byte[240 * 360], 240, 240));   // a blank frame: nothing read, still scanning
        assertFalse(camera.isFinishing());
        // A frame holding the code returns true; Ui.back then waits for the camera screen to
        // finish and hands its result to the selling-point screen, which starts the confirm
        // screen.
        assertTrue(camera.decodeFrame(Ui.frame(webLogin), 240, 240));
        Ui.back(camera, point);
        AuthorizeLoginActivity confirm = TestApp.next(point);
        // The toast is the answer to the confirm request, and the screen closes after a successful
        // confirmation.
        assertEquals("登录成功", Ui.toastOf(confirm.findViewById(R.id.authorize_login_btn_login)));
        assertTrue(confirm.isFinishing());

        point.findViewById(R.id.common_search_ibtn_scan).performClick();   // the same code again
        CaptureActivity again = TestApp.next(point);
        again.decodeFrame(Ui.frame(webLogin), 240, 240);
        Ui.back(again, point);
        AuthorizeLoginActivity twice = TestApp.next(point);
        // The second confirmation of the same token is refused, and the screen stays open so the
        // user can scan again.
        assertEquals("该二维码已确认登录，请重新扫码", Ui.toastOf(twice.findViewById(R.id.authorize_login_btn_login)));
        assertFalse(twice.isFinishing());
    }
}
