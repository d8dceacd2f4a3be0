/*
 * Maps menu captions to a parent group name, an icon resource and the activity class that opens
 * the screen, so that menu screens can look up grouping, icons and navigation by caption alone.
 * The static table is filled once when the class is loaded and is only read afterwards. hasMenu
 * reports membership and group, findImageRes supplies an icon with a launcher-icon fallback, and
 * startActivity resolves the target class, swaps in alternate screens for two captions when
 * BaseTools.isOldErp() is true, and passes the caption on as an extra with any "-" suffix removed.
 */
package com.dalvetra.salesassistant.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.activity.AccountSummaryActivity;
import com.dalvetra.salesassistant.activity.AllMenuActivity2;
import com.dalvetra.salesassistant.activity.AssetActivity;
import com.dalvetra.salesassistant.activity.AssetNewActivity;
import com.dalvetra.salesassistant.activity.CashActivity;
import com.dalvetra.salesassistant.activity.CashSearchActivity;
import com.dalvetra.salesassistant.activity.CheckAccountSearchActivity;
import com.dalvetra.salesassistant.activity.GoodsAnalyzeActivity;
import com.dalvetra.salesassistant.activity.GoodsReceiptActivity;
import com.dalvetra.salesassistant.activity.GreenFruitActivity;
import com.dalvetra.salesassistant.activity.InventorySearchActivity;
import com.dalvetra.salesassistant.activity.KeyPhoneTrackActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity;
import com.dalvetra.salesassistant.activity.MyAchievementActivity2;
import com.dalvetra.salesassistant.activity.MyTaskActivity;
import com.dalvetra.salesassistant.activity.MyVipActivity;
import com.dalvetra.salesassistant.activity.NetworksOperatorSaleSearchActivity;
import com.dalvetra.salesassistant.activity.OrderingActivity;
import com.dalvetra.salesassistant.activity.OrderingActivity2;
import com.dalvetra.salesassistant.activity.ProfitActivity;
import com.dalvetra.salesassistant.activity.ProfitNewActivity;
import com.dalvetra.salesassistant.activity.ProfitSearchActivity;
import com.dalvetra.salesassistant.activity.PurchaseDailySearchActivity;
import com.dalvetra.salesassistant.activity.PurchaseOrderActivity;
import com.dalvetra.salesassistant.activity.PurchaseOrderSearchActivity;
import com.dalvetra.salesassistant.activity.QuotedPriceActivity;
import com.dalvetra.salesassistant.activity.RedEnvelopeRewardSearchActivity;
import com.dalvetra.salesassistant.activity.RegionalSalesSearchActivity;
import com.dalvetra.salesassistant.activity.RetailDownPaymentActivity;
import com.dalvetra.salesassistant.activity.RetailDownPaymentSearchActivity;
import com.dalvetra.salesassistant.activity.RetailOrderActivity;
import com.dalvetra.salesassistant.activity.RetailPriceApplyActivity;
import com.dalvetra.salesassistant.activity.SaleSearchActivity;
import com.dalvetra.salesassistant.activity.SalesClerkAnalyzeActivity;
import com.dalvetra.salesassistant.activity.SellingPointActivity;
import com.dalvetra.salesassistant.activity.StoreAnalyzeActivity;
import com.dalvetra.salesassistant.activity.StoreCostSearchActivity;
import com.dalvetra.salesassistant.activity.StoreTaskActivity;
import com.dalvetra.salesassistant.activity.UnreceivedAssetSearchActivity;
import com.dalvetra.salesassistant.activity.WarehouseShiftingActivity;
import com.dalvetra.salesassistant.activity.WarehouseShiftingSearchActivity;
import com.dalvetra.salesassistant.activity.WholesaleOrderActivity;
import com.dalvetra.salesassistant.activity.WholesaleOrderSearchActivity;
import com.dalvetra.salesassistant.activity.WholesaleReceiptActivity;
import com.dalvetra.salesassistant.domain.Menu;

import java.util.HashMap;

public class MenuUtils {


        /**
         * Keyed by the exact caption text, so lookups must match character for character,
         * including suffixes such as "-移动端" and the parentheses in "资产(新)". A duplicate key in the
         * static block would silently replace the earlier entry.
         */
        private static HashMap<String, Menu> menuMap = new HashMap<String, Menu>();

        /**
         * 静态代码载在菜单数据结构
         */
        static {
            // Each entry stores the group name first, then the icon, then the class that
            // startActivity launches. Several entries share the same icon resource, so icons are
            // not unique per caption.
            menuMap.put("库存", new Menu("库存管理", R.mipmap.sale_inventory, InventorySearchActivity.class));
            menuMap.put("门店成本查询", new Menu("库存管理", R.mipmap.ic_store_cost, StoreCostSearchActivity.class));
            menuMap.put("移库", new Menu("库存管理", R.mipmap.ic_warehouse_shifting, WarehouseShiftingActivity.class));
            menuMap.put("移库查询", new Menu("库存管理", R.mipmap.ic_warehouse_shifting_search, WarehouseShiftingSearchActivity.class));
            menuMap.put("收货", new Menu("库存管理", R.mipmap.sale_goods_receipt, GoodsReceiptActivity.class));
            menuMap.put("卖点", new Menu("零售管理", R.mipmap.sale_selling_point, SellingPointActivity.class));
            menuMap.put("报价", new Menu("零售管理", R.mipmap.sale_price, QuotedPriceActivity.class));
            menuMap.put("定金", new Menu("零售管理", R.mipmap.ic_down_payment, RetailDownPaymentActivity.class));
            menuMap.put("定金查询", new Menu("零售管理", R.mipmap.ic_down_payment_search, RetailDownPaymentSearchActivity.class));
            menuMap.put("特权申请", new Menu("零售管理", R.mipmap.sale_goods_apply, RetailPriceApplyActivity.class));
            menuMap.put("零售开单", new Menu("零售管理", R.mipmap.sale_order, OrderingActivity.class));
            menuMap.put("收款", new Menu("零售管理", R.mipmap.sale_sale, RetailOrderActivity.class));
            menuMap.put("会员", new Menu("零售管理", R.mipmap.sale_member, MyVipActivity.class));
            menuMap.put("业绩", new Menu("零售管理", R.mipmap.sale_achievement, MyAchievementActivity.class));
            menuMap.put("任务", new Menu("零售管理", R.mipmap.sale_task, MyTaskActivity.class));
            menuMap.put("门店任务", new Menu("零售管理", R.mipmap.analyze_task, StoreTaskActivity.class));
            menuMap.put("青果导购", new Menu("零售管理", R.mipmap.ic_green_fruit, GreenFruitActivity.class));
            menuMap.put("业务号码跟踪", new Menu("运营商管理", R.mipmap.ic_purchase_order_search, KeyPhoneTrackActivity.class));
            menuMap.put("运营商销售汇总-移动端", new Menu("运营商管理", R.mipmap.sale_inventory, NetworksOperatorSaleSearchActivity.class));
            menuMap.put("批发订单-移动端", new Menu("批发管理", R.mipmap.ic_purchase_order, WholesaleOrderActivity.class));
            menuMap.put("批发订单查询-移动端", new Menu("批发管理", R.mipmap.ic_sale_search, WholesaleOrderSearchActivity.class));
            menuMap.put("收款登记", new Menu("批发管理", R.mipmap.ic_wholesale_receipt, WholesaleReceiptActivity.class));
            menuMap.put("区域销售查询", new Menu("批发管理", R.mipmap.sale_inventory, RegionalSalesSearchActivity.class));
            menuMap.put("采购订单-移动端", new Menu("采购管理", R.mipmap.ic_purchase_order, PurchaseOrderActivity.class));
            menuMap.put("采购订单跟踪-移动端", new Menu("采购管理", R.mipmap.ic_purchase_order_search, PurchaseOrderSearchActivity.class));
            menuMap.put("采购查询-移动端", new Menu("采购管理", R.mipmap.ic_purchase_order_search, PurchaseDailySearchActivity.class));
            menuMap.put("未收款查询", new Menu("对账管理", R.mipmap.ic_sale_search, UnreceivedAssetSearchActivity.class));
            menuMap.put("往来查询", new Menu("对账管理", R.mipmap.ic_warehouse_shifting_search, CheckAccountSearchActivity.class));
            menuMap.put("账户收支查询", new Menu("对账管理", R.mipmap.ic_warehouse_shifting_search, AccountSummaryActivity.class));
            menuMap.put("收银查询", new Menu("对账管理", R.mipmap.ic_warehouse_shifting_search, CashSearchActivity.class));
            menuMap.put("资产(新)", new Menu("经营分析", R.mipmap.analyze_asset, AssetNewActivity.class));
            menuMap.put("利润(新)", new Menu("经营分析", R.mipmap.analyze_profit, ProfitNewActivity.class));
            menuMap.put("资产", new Menu("经营分析", R.mipmap.analyze_asset, AssetActivity.class));
            menuMap.put("利润", new Menu("经营分析", R.mipmap.analyze_profit, ProfitActivity.class));
            menuMap.put("现金", new Menu("经营分析", R.mipmap.analyze_cash, CashActivity.class));
            menuMap.put("门店", new Menu("经营分析", R.mipmap.analyze_store, StoreAnalyzeActivity.class));
            menuMap.put("店员", new Menu("经营分析", R.mipmap.analyze_saleclerk, SalesClerkAnalyzeActivity.class));
            menuMap.put("商品", new Menu("经营分析", R.mipmap.analyze_goods, GoodsAnalyzeActivity.class));
            menuMap.put("销售查询", new Menu("经营分析", R.mipmap.ic_sale_search, SaleSearchActivity.class));
            menuMap.put("利润查询", new Menu("经营分析", R.mipmap.ic_profit_search, ProfitSearchActivity.class));
            menuMap.put("红包奖励-移动端", new Menu("经营分析", R.mipmap.ic_red_envelope, RedEnvelopeRewardSearchActivity.class));
            // The "全部" entry opens the all-menu screen itself, so it is grouped under "其他" rather
            // than a business group.
            menuMap.put("全部", new Menu("其他", R.mipmap.home_all, AllMenuActivity2.class));
        }

        /**
         * 查找对应元素 如果有此菜单项，则返回此对象
         */
        public static Menu hasMenu(String menuName) {
            // An empty or null caption and an unknown caption both yield null, so callers can use
            // the result both as a membership test and as the source of the group name.
            if (!TextUtils.isEmpty(menuName) && menuMap.get(menuName) != null) {
                String parentName = menuMap.get(menuName).getParentName();
                // A new Menu is built on every call and only the parent name is copied into it, so
                // a caller that edits the returned object cannot alter the shared table.
                Menu menu = new Menu();
                menu.setParentName(parentName);
                return menu;
            }
            return null;
        }

        /**
         * 启动Activity
         *
         * @param menuName 要显示的菜单名称
         */
        public static void startActivity(Activity activity, String menuName) {
            // A null or empty caption returns without any feedback, unlike an unknown caption,
            // which shows the "敬请期待" toast.
            if (TextUtils.isEmpty(menuName)) {
                return;
            }
            if (menuMap.get(menuName) == null) {
                BaseTools.showToast(activity, "敬请期待", Toast.LENGTH_SHORT);
                return;
            }

            Class c = menuMap.get(menuName).getC();
            if (c == null) {
                BaseTools.showToast(activity, "敬请期待", Toast.LENGTH_SHORT);
                return;
            }

            Intent it = new Intent();
            // Under the old ERP mode, only "零售开单" and "业绩" are redirected, to OrderingActivity2
            // and MyAchievementActivity2. Every other caption, and every caption outside that
            // mode, uses the class stored in the table.
            if (BaseTools.isOldErp()) {
                if ("零售开单".equals(menuName)) {
                    it.setClass(activity, OrderingActivity2.class);
                } else if ("业绩".equals(menuName)) {
                    it.setClass(activity, MyAchievementActivity2.class);
                } else {
                    it.setClass(activity, c);
                }
            } else {
                it.setClass(activity, c);
            }

            //如果menuName中有-这样的字符，只取-前面的部分传给目标页面
            String name = "";
            // The cut is made at the first "-", so "批发订单查询-移动端" reaches the target screen as
            // "批发订单查询". The table lookup above still used the full caption, so only the extra
            // loses the suffix.
            if (menuName.contains("-")) {
                name = menuName.substring(0, menuName.indexOf("-"));
            } else {
                name = menuName;
            }

            it.putExtra("menuName", name);
            activity.startActivity(it);
        }

        public static int findImageRes(String menuName) {
            if (!TextUtils.isEmpty(menuName) && menuMap.get(menuName) != null) {

                // An unknown or empty caption falls back to the launcher icon instead of failing,
                // so a grid can always show some image.
                return menuMap.get(menuName).getImgResId();
            }
            return R.mipmap.ic_launcher;

        }

    }
