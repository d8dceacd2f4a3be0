/*
 * Covers the member screens for a store clerk of a second company, with phone numbers masked.
 * Tests open the member list from the main menu, search, and open a member's details, whose pager
 * pages are used by index: 0 profile, 1 purchases, 2 store visits, 3 revisits. Records are added
 * in separate activities; their intents are peeked before TestApp.next so that Ui.result can
 * return each result to the details screen. Some tests seed data through backend calls instead of
 * the UI. The private helpers wrap finding a pager page, opening a member and checking paging
 * after a deletion.
 */
package com.dalvetra.salesassistant.auditmembers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.TestApp;
import com.dalvetra.salesassistant.activity.MyVipActivity;
import com.dalvetra.salesassistant.activity.RevisitRecordAddActivity;
import com.dalvetra.salesassistant.activity.ToStoreRecordAddActivity;
import com.dalvetra.salesassistant.activity.VipInfoActivity;
import com.dalvetra.salesassistant.activity.VipRegisterActivity;
import com.dalvetra.salesassistant.activity.VipRegisterActivity2;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Members (会员) of a store clerk whose company keeps its members here (王五 of 万达店, no 青果 guide):
 * search, details, consumption, revisits and store visits, registering in both ERP modes.
 */
@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    @Test
    public void aMemberIsFoundEditedAndGetsARevisitAndAStoreVisit() {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        MyVipActivity members = TestApp.open(main, "会员");
        ListView list = members.findViewById(R.id.my_vip_lv);
        Ui.search((EditText) members.findViewById(R.id.common_search_et_input), "刘芳");
        TestApp.waitFor(() -> Ui.find(list, "刘芳") == 0);
        assertEquals("刘芳|138****0004|", Ui.texts(Ui.row(list, 0)));   // 王五 may not see phone numbers
        VipInfoActivity info = openMember(members, list, 0);
        assertEquals("138****0004", Ui.text(info, R.id.vip_info_tv_mobile));
        View base = page(info, 0);
        // Waiting for the card number means the profile has loaded before the WeChat field is
        // edited.
        TestApp.waitFor(() -> "VIP0004".equals(((TextView) base.findViewById(R.id.base_info_et_card_no)).getText().toString()));
        assertEquals("达维通讯万达店", ((TextView) base.findViewById(R.id.base_info_tv_company)).getText().toString());
        ((EditText) base.findViewById(R.id.base_info_et_wechat)).setText("liufang 88");
        base.findViewById(R.id.base_info_btn_confirm).performClick();
        TestApp.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        ((ViewPager) info.findViewById(R.id.common_vp)).setCurrentItem(1);
        ListView bought = page(info, 1).findViewById(R.id.vip_consume_lv);
        TestApp.waitFor(() -> Ui.find(bought, "小米 Redmi 13C 4+128G 星岩黑") >= 0);

        ((ViewPager) info.findViewById(R.id.common_vp)).setCurrentItem(3);
        View revisits = page(info, 3);
        ListView visits = revisits.findViewById(R.id.vip_revisit_lv);
        TestApp.waitFor(() -> visits.getAdapter() != null);
        revisits.findViewById(R.id.vip_revisit_btn_add).performClick();
        // The intent is peeked before TestApp.next consumes it, so the result can be returned for
        // that request.
        Intent toAdd = shadowOf(info).peekNextStartedActivity();
        RevisitRecordAddActivity add = TestApp.next(info);
        assertEquals("会员回访记录", Ui.text(add, R.id.common_tv_title));
        add.findViewById(R.id.revisit_add_tv_date).performClick();
        // Ui.pickDate takes a Calendar month constant, which counts from zero.
        Ui.pickDate(2026, Calendar.MARCH, 5);
        add.findViewById(R.id.revisit_add_tv_way).performClick();
        ListView ways = Ui.dialog(add, "HelpDialog").findViewById(R.id.help_lv);
        TestApp.waitFor(() -> Ui.find(ways, "微信") >= 0);
        Ui.clickRow(ways, Ui.find(ways, "微信"));
        ((EditText) add.findViewById(R.id.revisit_add_et_content)).setText("回访红米手机使用情况");
        ((EditText) add.findViewById(R.id.revisit_add_et_opinion)).setText("想换大屏");
        add.findViewById(R.id.revisit_add_tv_name).performClick();
        ListView people = Ui.dialog(add, "HelpDialog").findViewById(R.id.help_lv);
        TestApp.waitFor(() -> Ui.find(people, "王五") >= 0);
        Ui.clickRow(people, Ui.find(people, "王五"));
        add.findViewById(R.id.revisit_add_btn_save).performClick();
        // The result is only passed back after the form has finished, in the order a real return
        // would take.
        TestApp.waitFor(add::isFinishing);
        Ui.result(info, toAdd, add);
        TestApp.waitFor(() -> Ui.find(visits, "回访红米手机使用情况") >= 0);
        // The row's delete button text is part of Ui.texts, so it is removed before comparing the
        // fields.
        assertEquals("王五|2026-03-05|回访方式：|微信|回访内容：|回访红米手机使用情况|客户意见：|想换大屏|",
                Ui.texts(Ui.row(visits, Ui.find(visits, "回访红米手机使用情况"))).replace("删除|", ""));

        // Page 2 is not made current; it is read while the revisit page is current.
        View arrivals = page(info, 2);
        ListView stays = arrivals.findViewById(R.id.vip_store_lv);
        arrivals.findViewById(R.id.vip_store_btn_add).performClick();
        Intent toArrival = shadowOf(info).peekNextStartedActivity();
        ToStoreRecordAddActivity arrival = TestApp.next(info);
        arrival.findViewById(R.id.to_store_add_tv_date).performClick();
        Ui.pickDate(2026, Calendar.MARCH, 6);
        ((EditText) arrival.findViewById(R.id.to_store_add_et_content)).setText("到店试用折叠屏");
        arrival.findViewById(R.id.to_store_add_btn_save).performClick();
        TestApp.waitFor(arrival::isFinishing);
        Ui.result(info, toArrival, arrival);
        TestApp.waitFor(() -> Ui.find(stays, "2026-03-06|到店试用折叠屏|") >= 0);

        ((ViewPager) info.findViewById(R.id.common_vp)).setCurrentItem(0);   // the saved profile is read back
        // "liufang 88" was typed, so reading back "liufang88" shows the space is removed on save.
        TestApp.waitFor(() -> "liufang88".equals(((TextView) base.findViewById(R.id.base_info_et_wechat)).getText().toString()));
        ViewGroup labels = base.findViewById(R.id.flow_layout);
        TestApp.waitFor(() -> labels.getChildCount() > 0);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < labels.getChildCount(); i++) shown.add(((TextView) labels.getChildAt(i)).getText().toString());
        // Collecting label texts in a set catches a label drawn twice: the count of distinct texts
        // must equal the child count.
        assertEquals("each label once", labels.getChildCount(), shown.size());
    }

    @Test
    public void registeringChecksNameAndPhoneThenSavesTheMemberWithANewLabel() {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        MyVipActivity members = TestApp.open(main, "会员");
        members.findViewById(R.id.common_search_ibtn_add).performClick();
        Intent toRegister = shadowOf(members).peekNextStartedActivity();
        VipRegisterActivity register = TestApp.next(members);
        ViewGroup labels = register.findViewById(R.id.flow_layout);
        TestApp.waitFor(() -> labels.getChildCount() == 4);   // 高端用户 学生 商务人士, then the add button
        assertEquals("达维通讯万达店", Ui.text(register, R.id.vip_register_tv_company));
        assertEquals("王五", Ui.text(register, R.id.vip_register_tv_saleman));

        register.findViewById(R.id.vip_register_btn_register).performClick();
        // The name is checked before the phone number, so an empty form reports the name first.
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        ((TextView) register.findViewById(R.id.vip_register_et_name)).setText("周 敏");
        ((TextView) register.findViewById(R.id.vip_register_et_mobile)).setText("1391234");
        register.findViewById(R.id.vip_register_btn_register).performClick();
        // Seven digits are not accepted as a phone number.
        assertEquals("请输入正确格式的手机号", ShadowToast.getTextOfLatestToast());
        ((TextView) register.findViewById(R.id.vip_register_et_mobile)).setText("13800000004");   // 刘芳's
        register.findViewById(R.id.vip_register_btn_register).performClick();
        // This refusal needs a backend lookup, so its toast is waited for rather than read at
        // once.
        TestApp.waitFor(() -> "手机号13800000004已注册会员".equals(ShadowToast.getTextOfLatestToast()));

        labels.getChildAt(labels.getChildCount() - 1).performClick();   // + 添加标签
        Dialog input = Ui.dialog(register, "InputDialog");
        ((EditText) input.findViewById(R.id.dlg_et_input)).setText("以旧换新");
        input.findViewById(R.id.dlg_btn_confirm).performClick();
        // The new label is inserted before the add button, so it is at index 3 and the button
        // moves to index 4.
        TestApp.waitFor(() -> labels.getChildCount() == 5);
        CheckBox added = (CheckBox) labels.getChildAt(3);
        assertEquals("以旧换新", added.getText().toString());
        added.performClick();
        ((TextView) register.findViewById(R.id.vip_register_et_mobile)).setText("13912340001");
        register.findViewById(R.id.vip_register_rbtn_sex_woman).performClick();
        // The "same as phone" button is why the profile's WeChat field later shows the mobile
        // number.
        register.findViewById(R.id.vip_register_btn_samewx).performClick();
        register.findViewById(R.id.vip_register_btn_register).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_success_btn_right) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_success_btn_right).performClick();   // 查看会员
        VipInfoActivity info = TestApp.next(register);
        // "周 敏" was entered, so the shown name has lost the space.
        assertEquals("周敏", Ui.text(info, R.id.vip_info_tv_name));
        View base = page(info, 0);
        TestApp.waitFor(() -> "13912340001".equals(((TextView) base.findViewById(R.id.base_info_et_wechat)).getText().toString()));
        ViewGroup shown = base.findViewById(R.id.flow_layout);
        TestApp.waitFor(() -> shown.getChildCount() == 4 && ((CheckBox) shown.getChildAt(3)).isChecked());
        assertEquals("以旧换新", ((CheckBox) shown.getChildAt(3)).getText().toString());
        assertTrue(((RadioButton) base.findViewById(R.id.base_info_rbtn_sex_woman)).isChecked());

        ListView list = members.findViewById(R.id.my_vip_lv);
        Ui.search((EditText) members.findViewById(R.id.common_search_et_input), "周敏");
        // The list row shows the new member with the phone masked.
        TestApp.waitFor(() -> Ui.find(list, "周敏|139****0001|") == 0);
    }

    @Test
    public void theOldErpRegistersWithTheShortFormAndShowsTwoTabs() {
        MainActivity main = TestApp.loginOld("DV02", "wangwu", "123456");
        MyVipActivity members = TestApp.open(main, "会员");
        members.findViewById(R.id.common_search_ibtn_add).performClick();
        VipRegisterActivity2 register = TestApp.next(members);
        ((TextView) register.findViewById(R.id.vip_register_et_name)).setText("吴昊");
        ((TextView) register.findViewById(R.id.vip_register_et_mobile)).setText("13912340002");
        ((EditText) register.findViewById(R.id.vip_register_et_card_no)).setText("VIP0102");
        register.findViewById(R.id.vip_register_btn_register).performClick();
        TestApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dlg_success_btn_right) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_success_btn_right).performClick();
        VipInfoActivity info = TestApp.next(register);
        ViewPager pages = info.findViewById(R.id.common_vp);
        assertEquals(2, pages.getAdapter().getCount());
        assertEquals(View.GONE, info.findViewById(R.id.vip_info_btn_ordering).getVisibility());
        View base = page(info, 0);
        TestApp.waitFor(() -> "VIP0102".equals(((TextView) base.findViewById(R.id.base_info_et_card_no)).getText().toString()));
    }

    @Test
    public void aRecordNeedsItsFieldsAndARevisitCanBeDeleted() {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        MyVipActivity members = TestApp.open(main, "会员");
        ListView list = members.findViewById(R.id.my_vip_lv);
        TestApp.waitFor(() -> Ui.find(list, "刘芳") >= 0);
        VipInfoActivity info = openMember(members, list, Ui.find(list, "刘芳"));
        ((ViewPager) info.findViewById(R.id.common_vp)).setCurrentItem(3);
        View revisits = page(info, 3);
        revisits.findViewById(R.id.vip_revisit_btn_add).performClick();
        Intent toAdd = shadowOf(info).peekNextStartedActivity();
        RevisitRecordAddActivity add = TestApp.next(info);
        add.findViewById(R.id.revisit_add_tv_date).performClick();
        Ui.pickDate(2026, Calendar.MARCH, 7);
        ((EditText) add.findViewById(R.id.revisit_add_et_content)).setText("节日问候");
        add.findViewById(R.id.revisit_add_btn_save).performClick();
        assertEquals("必填项不能为空！", ShadowToast.getTextOfLatestToast());   // no way, opinion or visitor yet
        // After a refused save the revisit form stays open, and it is completed further down.
        assertTrue(!add.isFinishing());

        // The store-visit form is opened while the revisit form is still unfinished, and it is
        // refused for having no date.
        page(info, 2).findViewById(R.id.vip_store_btn_add).performClick();
        ToStoreRecordAddActivity arrival = TestApp.next(info);
        ((EditText) arrival.findViewById(R.id.to_store_add_et_content)).setText("到店");
        arrival.findViewById(R.id.to_store_add_btn_save).performClick();
        assertEquals("必填项不能为空！", ShadowToast.getTextOfLatestToast());   // no date

        add.findViewById(R.id.revisit_add_tv_way).performClick();
        ListView ways = Ui.dialog(add, "HelpDialog").findViewById(R.id.help_lv);
        TestApp.waitFor(() -> Ui.find(ways, "上门") >= 0);
        Ui.clickRow(ways, Ui.find(ways, "上门"));
        ((EditText) add.findViewById(R.id.revisit_add_et_opinion)).setText("无");
        add.findViewById(R.id.revisit_add_tv_name).performClick();
        ListView people = Ui.dialog(add, "HelpDialog").findViewById(R.id.help_lv);
        TestApp.waitFor(() -> Ui.find(people, "王五") >= 0);
        Ui.clickRow(people, Ui.find(people, "王五"));
        add.findViewById(R.id.revisit_add_btn_save).performClick();
        TestApp.waitFor(add::isFinishing);
        Ui.result(info, toAdd, add);
        ListView visits = revisits.findViewById(R.id.vip_revisit_lv);
        TestApp.waitFor(() -> Ui.find(visits, "节日问候") >= 0);
        // The row count before deleting lets the test wait for exactly one row less.
        int before = Ui.count(visits);
        Ui.row(visits, Ui.find(visits, "节日问候")).findViewById(R.id.item_revisit_btn_del).performClick();
        TestApp.waitFor(() -> Ui.count(visits) == before - 1);
        assertEquals(-1, Ui.find(visits, "节日问候"));
    }

    @Test
    public void afterADeleteScrollingOnShowsEveryRecordLeftOnce() throws Exception {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        JSONObject member = new JSONObject().put("name", "郑爽").put("mobilePhone", "13912340003");
        String id = Ui.call("member/saveBill", new JSONObject().put("head", member)).getJSONObject("data").getJSONObject("head").getString("id");
        for (int day = 1; day <= 21; day++) {   // a page of 20 and one more, the newest first
            String date = String.format("2026-01-%02d", day);
            Ui.call("memberVisit/saveBill", new JSONObject().put("head", new JSONObject().put("memberId", id).put("businessDate", date).put("visitDesc", "回访" + date)));
            Ui.call("memberArrival/saveBill", new JSONObject().put("head", new JSONObject().put("memberId", id).put("businessDate", date).put("arrivalDesc", "到店" + date)));
        }
        MyVipActivity members = TestApp.open(main, "会员");
        ListView list = members.findViewById(R.id.my_vip_lv);
        Ui.search((EditText) members.findViewById(R.id.common_search_et_input), "郑爽");
        TestApp.waitFor(() -> Ui.find(list, "郑爽") == 0);
        VipInfoActivity info = openMember(members, list, 0);
        // Page 3 holds revisits and page 2 store visits; each is checked with its own list, delete
        // button and text prefix.
        deleteNewestAndScrollToEnd(info, 3, R.id.vip_revisit_lv, R.id.item_revisit_btn_del, "回访");
        deleteNewestAndScrollToEnd(info, 2, R.id.vip_store_lv, R.id.item_to_store_btn_del, "到店");
    }

    @Test
    public void aTapOnTheFooterOfTheMemberListOpensNothing() {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        MyVipActivity members = TestApp.open(main, "会员");
        ListView list = members.findViewById(R.id.my_vip_lv);
        TestApp.waitFor(() -> Ui.find(list, "刘芳") >= 0);
        Ui.clickRow(list, Ui.count(list) - 1);   // the loading footer
        assertNull(shadowOf(members).peekNextStartedActivity());
    }

    @Test
    public void aSearchWithNoHitsShowsATotalOfNought() {
        MainActivity main = TestApp.loginNew("DV02", "wangwu", "123456");
        MyVipActivity members = TestApp.open(main, "会员");
        TestApp.waitFor(() -> !Ui.text(members, R.id.my_vip_tv_total).isEmpty());
        Ui.search((EditText) members.findViewById(R.id.common_search_et_input), "无此会员");
        TestApp.waitFor(() -> "0".equals(Ui.text(members, R.id.my_vip_tv_total)));
    }

    @Test
    public void theOverThreeMonthsFilterListsOnlyMembersOfOverThreeMonths() {
        MyVipActivity members = TestApp.open(TestApp.loginNew(), "会员");
        ListView list = members.findViewById(R.id.my_vip_lv);
        TestApp.waitFor(() -> Ui.find(list, "王强") >= 0);   // a member of 20 days
        members.findViewById(R.id.common_search_tv_filter).performClick();
        // The filter panel is a popup window, so it is reached through the application shadow and
        // not the activity's views.
        View panel = shadowOf(members.getApplication()).getLatestPopupWindow().getContentView();
        panel.findViewById(R.id.ppw_myvip_rbtn_over_three_month).performClick();
        panel.findViewById(R.id.ppw_filter_btn_confirm).performClick();
        TestApp.waitFor(() -> Ui.find(list, "陈晓明") >= 0);   // a member of 200 days
        assertEquals(-1, Ui.find(list, "王强"));
    }

    /** Deletes the first of the 21 records a page lists and scrolls to the end: the other 20 show, each once. */
    private static void deleteNewestAndScrollToEnd(VipInfoActivity info, int page, int listId, int deleteId, String text) {
        // The page is made current first so its list is created before it is read.
        ViewPager pages = info.findViewById(R.id.common_vp);
        pages.setCurrentItem(page);
        ListView lv = page(info, page).findViewById(listId);
        // The first load shows 20 of the 21 records.
        TestApp.waitFor(() -> Ui.count(lv) == 20);
        Ui.row(lv, 0).findViewById(deleteId).performClick();
        // The newest record must be gone and the list refilled before scrolling.
        TestApp.waitFor(() -> Ui.find(lv, text + "2026-01-21") < 0 && Ui.count(lv) > 0);
        // The page's fragment is the list's scroll listener, so scrolling is simulated by calling
        // it directly.
        AbsListView.OnScrollListener screen = (AbsListView.OnScrollListener) ((FragmentPagerAdapter) pages.getAdapter()).getItem(page);
        // First visible 0 with visible and total counts both equal to the row count puts the last
        // row on screen.
        screen.onScroll(lv, 0, Ui.count(lv), Ui.count(lv));   // the last row is on screen
        screen.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestApp.waitFor(() -> true);
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < Ui.count(lv); i++) shown.add(Ui.texts(Ui.row(lv, i)));
        // With 21 records and one deleted, 20 distinct rows and 20 rows in all mean every record
        // shows exactly once.
        assertEquals(20, shown.size());
        assertEquals(20, Ui.count(lv));
        // The oldest record, which the first load did not list, must now appear.
        assertTrue(Ui.find(lv, text + "2026-01-01") >= 0);
    }

    private static VipInfoActivity openMember(MyVipActivity members, ListView list, int position) {
        // Clicking a member row starts the details activity, which TestApp.next returns.
        Ui.clickRow(list, position);
        return TestApp.next(members);
    }

    private static View page(Activity a, int page) {
        // Details pages live in the common_vp pager, so page n is found there by index.
        return Ui.page(a, R.id.common_vp, page);
    }
}
