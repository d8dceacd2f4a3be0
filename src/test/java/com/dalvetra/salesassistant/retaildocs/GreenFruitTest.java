/*
 * Robolectric tests of the 青果导购 screen check a coupon number, showing the result, and price a
 * member's points after an SMS code is confirmed in ScoreVerifyDialog. The main test seeds a
 * member and a paid order through Bills so the member has points to spend. The others cover a
 * dialog closed while its code request is still pending, and the order in which the screen's input
 * checks and server errors appear.
 */
package com.dalvetra.salesassistant.retaildocs;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.GreenFruitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 青果导购 — whether a 青果 coupon may be used, and what a member's points are worth after an SMS check. */
@RunWith(RobolectricTestRunner.class)
public class GreenFruitTest {

    /**
     * A paid order of 2 at 199 earns 398 points. The test expects those 398 to show as available,
     * and 300 of them to be worth 3.0 off.
     */
    @Test
    public void aCouponIsCheckedAndAMembersPointsPricedAfterTheSmsCode() throws Exception {
        MainActivity main = TestApp.loginNew();
        String member = Bills.member("谢逊", "13900000081");
        Bills.collect(Bills.retailOrder(member, "谢逊", "13900000081", "P009", 2, 199), 398);   // earns 398 points
        GreenFruitActivity fruit = TestApp.open(main, "青果导购");

        ((EditText) fruit.findViewById(R.id.green_fruit_et_coupon)).setText("QG20240001");
        fruit.findViewById(R.id.green_fruit_btn_coupon).performClick();
        // The coupon result is filled asynchronously; empty text means the answer has not come
        // yet.
        TestApp.waitFor(() -> Ui.text(fruit, R.id.green_fruit_tv_coupon_result).length() > 0);
        assertEquals("可核销，折扣金额：50", Ui.text(fruit, R.id.green_fruit_tv_coupon_result));

        ((EditText) fruit.findViewById(R.id.green_fruit_et_phone)).setText("13900000081");
        ((EditText) fruit.findViewById(R.id.green_fruit_et_points)).setText("300");
        fruit.findViewById(R.id.green_fruit_btn_score).performClick();
        Dialog sms = Ui.dialog(fruit, "ScoreVerifyDialog").getDialog();
        assertEquals("13900000081", Ui.text(sms.getWindow().getDecorView(), R.id.dlg_score_verify_tv_phone));
        sms.findViewById(R.id.dlg_score_verify_btn_code).performClick();   // the code goes to the member's phone
        // The code button stops being clickable once the code has been requested, and that is what
        // the test waits on.
        TestApp.waitFor(() -> !sms.findViewById(R.id.dlg_score_verify_btn_code).isClickable());
        ((EditText) sms.findViewById(R.id.dlg_score_verify_et_code)).setText("123456");
        sms.findViewById(R.id.dlg_score_verify_btn_confirm).performClick();
        // Confirming the code loads the member's points; until the available field has text, the
        // answer is still pending.
        TestApp.waitFor(() -> Ui.text(fruit, R.id.green_fruit_tv_available_score).length() > 0);
        assertEquals("398", Ui.text(fruit, R.id.green_fruit_tv_available_score));
        assertEquals("3.0", Ui.text(fruit, R.id.green_fruit_tv_reduce_amount));
        assertEquals("使用300积分抵扣3.0元", Ui.text(fruit, R.id.green_fruit_tv_use_desc));
    }

    /**
     * The SMS dialog is dismissed before its code request for an unknown phone fails. Once the
     * loading dialog closes, the points button must still open a fresh dialog that shows the same
     * phone.
     */
    @Test
    public void theSmsDialogClosedWhileItsCodeRequestFailsLeavesTheScreenUsable() {
        GreenFruitActivity fruit = TestApp.open(TestApp.loginNew(), "青果导购");
        ((EditText) fruit.findViewById(R.id.green_fruit_et_phone)).setText("13900000099");   // no member has it
        ((EditText) fruit.findViewById(R.id.green_fruit_et_points)).setText("100");
        fruit.findViewById(R.id.green_fruit_btn_score).performClick();
        DialogFragment sms = Ui.dialog(fruit, "ScoreVerifyDialog");
        sms.getDialog().findViewById(R.id.dlg_score_verify_btn_code).performClick();
        sms.dismiss();   // closed before the answer comes
        // This applies the dismissal at once, so the later dialog check runs after the fragment is
        // gone.
        fruit.getSupportFragmentManager().executePendingTransactions();
        TestApp.waitFor(() -> Ui.dialogs(fruit).isEmpty());   // the answer closes the loading dialog
        fruit.findViewById(R.id.green_fruit_btn_score).performClick();
        Dialog again = Ui.dialog(fruit, "ScoreVerifyDialog").getDialog();
        assertEquals("13900000099", Ui.text(again.getWindow().getDecorView(), R.id.dlg_score_verify_tv_phone));
    }

    /**
     * An empty coupon number is refused by a toast. An unusable coupon fills the result field,
     * while an unknown one gives a toast. Then a malformed phone, missing points, a missing code
     * and a wrong code are each refused in turn.
     */
    @Test
    public void wrongInputAndUnusableCouponsAndCodesAreToldApart() {
        MainActivity main = TestApp.loginNew();
        GreenFruitActivity fruit = TestApp.open(main, "青果导购");
        assertEquals("请输入青果卡券号！", Ui.toastOf(fruit.findViewById(R.id.green_fruit_btn_coupon)));
        ((EditText) fruit.findViewById(R.id.green_fruit_et_coupon)).setText("QG20230099");   // expired yesterday
        fruit.findViewById(R.id.green_fruit_btn_coupon).performClick();
        TestApp.waitFor(() -> Ui.text(fruit, R.id.green_fruit_tv_coupon_result).length() > 0);
        assertEquals("当前青果卡券号不允许核销！", Ui.text(fruit, R.id.green_fruit_tv_coupon_result));
        ((EditText) fruit.findViewById(R.id.green_fruit_et_coupon)).setText("QG00000000");
        // An unknown coupon is answered with a toast, not with the result field that an unusable
        // coupon fills.
        assertEquals("卡券不存在：QG00000000", Ui.toastOf(fruit.findViewById(R.id.green_fruit_btn_coupon)));

        ((EditText) fruit.findViewById(R.id.green_fruit_et_phone)).setText("1380000");
        assertEquals("请输入正确的会员手机号！", Ui.toastOf(fruit.findViewById(R.id.green_fruit_btn_score)));
        ((EditText) fruit.findViewById(R.id.green_fruit_et_phone)).setText("13800000001");
        assertEquals("请输入使用积分！", Ui.toastOf(fruit.findViewById(R.id.green_fruit_btn_score)));
        ((EditText) fruit.findViewById(R.id.green_fruit_et_points)).setText("100");
        fruit.findViewById(R.id.green_fruit_btn_score).performClick();
        Dialog sms = Ui.dialog(fruit, "ScoreVerifyDialog").getDialog();
        assertEquals("请输入验证码！", Ui.toastOf(sms.findViewById(R.id.dlg_score_verify_btn_confirm)));
        ((EditText) sms.findViewById(R.id.dlg_score_verify_et_code)).setText("000000");   // no code was sent to this phone
        assertEquals("验证码错误", Ui.toastOf(sms.findViewById(R.id.dlg_score_verify_btn_confirm)));
    }
}
