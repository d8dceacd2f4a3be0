/*
 * Edits an existing order whose lines are rows inflated at runtime into four containers: products,
 * installments, assurances and combos. Installment rows come either from an Intent returned by a
 * picker or from a loaded OrderModify detail. Each row's fields are shown, hidden or locked from
 * the entries in listConfigs. Row click handlers open a picker activity or dialog fragment,
 * passing the row's current index plus a code. Results arrive on the main thread as EventBus
 * events, which onMessageEvent and onRelevanceImeiEvent route by code into the row at that index.
 * Removing a loaded installment records its id in installmentDelLists, and every add or remove
 * calls showSerialNumber(2).
 */
package com.dalvetra.salesassistant.activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.domain.MessageEvent;
import com.dalvetra.salesassistant.domain.OrderModify;
import com.dalvetra.salesassistant.domain.RelevanceImeiEvent;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.fragment.FragmentHelpRelevanceImei;
import com.dalvetra.salesassistant.util.ArithUtils;
import com.dalvetra.salesassistant.widget.ClearDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Receives picker results through the EventBus subscriber methods below, which run on the main
 * thread so they can write to views directly.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener {


    /**
     * Child order in each container is what every event index refers to, so rows must only be
     * added or removed through the methods that renumber them.
     */
    private LinearLayout llyt_products;
    private LinearLayout llyt_installments;
    private LinearLayout llyt_assurances;
    private LinearLayout llyt_combos;

    /**
     * tv_card_typeId keeps the selected card type id as view text beside its display name, rather
     * than in a field.
     */
    private TextView tv_retailWay;
    private TextView tv_card_type;
    private TextView tv_card_typeId;



    /**
     * Set together with retailWayName only by the code 52 branch of onMessageEvent.
     */
    private String retailWayId;
    private String retailWayName;

    /**
     * Collects ids of previously loaded installment rows the user deleted; only rows built by
     * addInstallmentViewItem2 with a non-empty id are added here.
     */
    private List<String> installmentDelLists = new ArrayList<>();
    /**
     * Local variables named id in onMessageEvent and in the delete handler shadow this field, so
     * those methods never read or write it.
     */
    private String id;
    private String productId;
    /**
     * Stays null until assigned; while it is null or empty, new rows keep the visibility and edit
     * state of their layout.
     */
    private HashMap<String, BillFieldConfig> listConfigs = null;

    /**
     * 消息事件
     *
     * @param messageEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {

        // The event's string array must hold at least three entries: index 0 is the selected id
        // and index 2 is the text to show; index 1 is not read here.
        String id = messageEvent.getStrings()[0];
        int code = messageEvent.getCode();
        int option = messageEvent.getOption();
        String showText = messageEvent.getStrings()[2];

        // Each case writes the id into a hidden id view and the text into the visible view of the
        // target. The target is either a header field or the row at the event index in one
        // container.
        switch (code) {
            // Stores the choice in both the label and the two fields, so retailWayId and
            // retailWayName always match what is shown.
            case 52:  //零售方式
                tv_retailWay.setText(showText);
                retailWayId = id;
                retailWayName = showText;
                break;
            // This is the only case that checks for index -1 and then does nothing. The other
            // cases need the index to address an existing child, because getChildAt returns null
            // otherwise.
            case 66:
                int index = messageEvent.getIndex();
                if (index != -1) {
                    View childView = llyt_products.getChildAt(index);
                    TextView tv_mark = (TextView) childView.findViewById(R.id.item_ordering_product_tv_product_mark);
                    tv_mark.setText(showText);
                }
                break;

            // Unlike code 52, the chosen id is kept only in tv_card_typeId, so it must be read
            // back from that view.
            case 12:
                tv_card_type.setText(showText);
                tv_card_typeId.setText(id);
                break;
            // Option 1 fills the first salesclerk slot of the product row and option 2 the second;
            // any other option leaves the row unchanged.
            case 41:
                View childView_product = llyt_products.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView_product.findViewById(R.id.item_ordering_product_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            // Codes 11, 45 and 46 each fill one id/name pair of a combo row and ignore the option
            // value.
            case 11:
                View childView_combos1 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_typeId = (TextView) childView_combos1.findViewById(R.id.item_ordering_combos_tv_type_id);
                TextView tv_type = (TextView) childView_combos1.findViewById(R.id.item_ordering_combos_tv_type);
                tv_type.setText(showText);
                tv_typeId.setText(id);
                break;
            case 45:
                View childView_combos4 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_ywTypeId = (TextView) childView_combos4.findViewById(R.id.item_ordering_combos_tv_ywtype_id);
                TextView tv_ywType = (TextView) childView_combos4.findViewById(R.id.item_ordering_combos_tv_ywtype);
                tv_ywType.setText(showText);
                tv_ywTypeId.setText(id);
                break;
            case 46:
                View childView_combos2 = llyt_combos.getChildAt(messageEvent.getIndex());
                TextView tv_jsdwId = (TextView) childView_combos2.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
                TextView tv_jsdw = (TextView) childView_combos2.findViewById(R.id.item_ordering_combos_tv_jsdw);
                tv_jsdw.setText(showText);
                tv_jsdwId.setText(id);
                break;
            // Codes 42, 43 and 44 fill the salesclerk slots of combo, installment and assurance
            // rows. Installment rows pass 43 with option 1 or 2 when they open
            // FragmentHelpOrderSalesman, which matches this case.
            case 42:
                View childView_combos = llyt_combos.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_id = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
                    TextView tv_name = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                } else if (option == 2) {
                    TextView tv_id = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk_id2);
                    TextView tv_name = (TextView) childView_combos.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                }
                break;
            case 43:
                View childView_installment = llyt_installments.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_id = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
                    TextView tv_name = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                } else if (option == 2) {
                    TextView tv_id = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
                    TextView tv_name = (TextView) childView_installment.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
                    tv_id.setText(id);
                    tv_name.setText(showText);
                }
                break;
            case 44:
                View childView_assurance = llyt_assurances.getChildAt(messageEvent.getIndex());
                if (option == 1) {
                    TextView tv_salesclerkId1 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id1);
                    TextView tv_salesclerk1 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk1);
                    tv_salesclerkId1.setText(id);
                    tv_salesclerk1.setText(showText);
                } else if (option == 2) {
                    TextView tv_salesclerkId2 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk_id2);
                    TextView tv_salesclerk2 = (TextView) childView_assurance.findViewById(R.id.item_ordering_assurance_tv_salesclerk2);
                    tv_salesclerkId2.setText(id);
                    tv_salesclerk2.setText(showText);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 串号关联
     *
     * @param event
     */

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRelevanceImeiEvent(RelevanceImeiEvent event) {
        // Uses the same 42, 43 and 44 grouping as the salesclerk cases, and writes the chosen IMEI
        // into the relevance field of the row at the index.
        int code = event.getCode();
        int index = event.getIndex();
        String relevanceImei = event.getImei();
        // Any other code is ignored, so a code sent by showRelevanceImei must be one of the three
        // handled here.
        switch (code) {
            case 42:
                TextView tv_relevanceImei = (TextView) llyt_combos.getChildAt(index).findViewById(R.id.item_ordering_combos_tv_glimei);
                tv_relevanceImei.setText(relevanceImei);
                break;
            case 43:
                TextView tv_relevanceImei2 = (TextView) llyt_installments.getChildAt(index).findViewById(R.id.item_ordering_installment_tv_glimei);
                tv_relevanceImei2.setText(relevanceImei);
                break;
            case 44:
                TextView tv_relevanceImei3 = (TextView) llyt_assurances.getChildAt(index).findViewById(R.id.item_ordering_assurance_tv_glimei);
                tv_relevanceImei3.setText(relevanceImei);
                break;
            default:
                break;
        }
    }

    /**
     * 动态添加分期
     */
    private void addInstallmentViewItem(Intent data) {
        // A null Intent adds no row and does not renumber.
        if (data != null) {
            // This local productId shadows the field; the field is left unchanged.
            String productId = data.getStringExtra("productId");
            String productFullName = data.getStringExtra("productFullName");
            String commRate = data.getStringExtra("commRate");
            // Inflated with no parent, so the row is not attached until addView at the end of this
            // method.
            final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_billId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
            LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_name);
            LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_glimei);
            RelativeLayout rlyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_amount);
            RelativeLayout rlyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_bill);
            RelativeLayout rlyt_commissionRatio = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_yjbl);
            LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk1);
            LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk2);
            LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_remark);
            // Each config key is applied in turn. HashMap iteration order is unspecified, so every
            // key must control its own views and not depend on another key being applied first.
            if (listConfigs != null && !listConfigs.isEmpty()) {
                for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                    String key = entry.getKey();
                    BillFieldConfig configs = entry.getValue();
                    int displayTag = configs.getDisplayTag();
                    int editTag = configs.getEditTag();
                    setInstallmentVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_installment, et_relevanceImei, et_amount, et_billId, tv_commRate, tv_salesclerk1, tv_salesclerk2, et_remark);
                }
            }
            // The product id sits in a hidden TextView, so later code reads it from the row and
            // not from a field.
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            // commRate is shown exactly as received, while rows loaded by addInstallmentViewItem2
            // format the rate and add a percent sign.
            tv_commRate.setText(commRate);

            // tv_id is never set on rows built here, so deleting one records nothing in
            // installmentDelLists.
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    showSerialNumber(2);
                }
            });
            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up when the row is clicked, not captured at creation, so
                    // it stays right after earlier rows are removed. With rows A, B, C, after A is
                    // removed B's click sends 0, not 1.
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    // The row position travels as the "index" extra with request code 30, and
                    // whichHelp is fixed at 3 for installment picks.
                    startActivityForResult(it, 30);
                }
            });
            // When MainActivity.isSales is 1, the signed-in user fills the first salesclerk slot
            // of every new row.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    // Code 43 with option 1 sends the choice to the first salesclerk slot of this
                    // row through the code 43 case of onMessageEvent.
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(43, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(43, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            // Opens the IMEI chooser only if some product row already has an IMEI; otherwise
            // showRelevanceImei shows a toast.
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    showRelevanceImei(43, index);
                }
            });
            // Appended as the last child, and showSerialNumber(2) then runs, which the delete
            // handler also calls after removal.
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * 动态添加分期,修改时候动态添加布局
     */
    private void addInstallmentViewItem2(OrderModify.StageDetailsBean.AddDetailsBeanX addDetailsBeanX) {
        // Rebuilds one stored installment line when an existing order is opened for editing; a
        // null bean adds nothing.
        if (addDetailsBeanX != null) {
            final View childView = View.inflate(this, R.layout.item_ordering_installment, null);
            TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_del);
            TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            EditText et_amount = (EditText) childView.findViewById(R.id.item_ordering_installment_et_amount);
            EditText et_ywBillId = (EditText) childView.findViewById(R.id.item_ordering_installment_et_bill);
            EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_remark);
            TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id1);
            TextView tv_salesclerkId2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk_id2);
            TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk1);
            TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_salesclerk2);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            EditText et_relevanceImei = (EditText) childView.findViewById(R.id.item_ordering_installment_tv_glimei);
            ImageButton ibtn_relevanceImei = (ImageButton) childView.findViewById(R.id.item_ordering_installment_ibtn_glimei);
            // Holds the stored line's id. Its text is final-captured by the delete handler so that
            // a deleted loaded row can be reported through installmentDelLists.
            final TextView tv_id = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_id);
            LinearLayout llyt_name = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_name);
            LinearLayout llyt_glimei = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_glimei);
            RelativeLayout rlyt_amount = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_amount);
            RelativeLayout rlyt_bill = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_bill);
            RelativeLayout rlyt_commissionRatio = (RelativeLayout) childView.findViewById(R.id.item_ordering_installment_llyt_yjbl);
            LinearLayout llyt_salesclerk1 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk1);
            LinearLayout llyt_salesclerk2 = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_salesclerk2);
            LinearLayout llyt_remark = (LinearLayout) childView.findViewById(R.id.item_ordering_installment_llyt_remark);
            // Config is applied before the stored values are written, so hidden or locked fields
            // still receive their data.
            if (listConfigs != null && !listConfigs.isEmpty()) {
                for (Map.Entry<String, BillFieldConfig> entry : listConfigs.entrySet()) {
                    String key = entry.getKey();
                    BillFieldConfig configs = entry.getValue();
                    int displayTag = configs.getDisplayTag();
                    int editTag = configs.getEditTag();
                    setInstallmentVisibleAndEditStatus(key, displayTag, editTag, llyt_name, llyt_glimei, rlyt_amount, rlyt_bill, rlyt_commissionRatio, llyt_salesclerk1, llyt_salesclerk2, llyt_remark, tv_installment, et_relevanceImei, et_amount, et_ywBillId, tv_commRate, tv_salesclerk1, tv_salesclerk2, et_remark);
                }
            }

            tv_id.setText(addDetailsBeanX.getId());
            tv_installmentId.setText(addDetailsBeanX.getProductId());
            tv_installment.setText(addDetailsBeanX.getProductFullName());
            et_relevanceImei.setText(addDetailsBeanX.getRelevanceImei());
            // Concatenating with an empty string turns the amount into text whatever its numeric
            // type.
            et_amount.setText("" + addDetailsBeanX.getSettleAmounts());
            // The business bill field is filled from getKeyPhone.
            et_ywBillId.setText(addDetailsBeanX.getKeyPhone());
            // Formats the stored rate with ArithUtils.format4 using 2 as the first argument, then
            // adds a percent sign for display.
            tv_commRate.setText(ArithUtils.format4(2, addDetailsBeanX.getCommRate()) + "%");
            tv_salesclerk1.setText(addDetailsBeanX.getSalesName());
            tv_salesclerk2.setText(addDetailsBeanX.getSalesName2());
            tv_salesclerkId1.setText(addDetailsBeanX.getSalesId());
            tv_salesclerkId2.setText(addDetailsBeanX.getSalesId2());
            et_remark.setText(addDetailsBeanX.getRemark());

            // Removing the view happens before the id is read; tv_id is still readable because the
            // listener holds a reference to it.
            tv_clear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    llyt_installments.removeView(childView);
                    String id = tv_id.getText().toString();
                    // Rows whose stored id is empty are dropped without being recorded, so the
                    // list holds only non-empty ids. Each row can be removed once, which keeps ids
                    // from repeating.
                    if (!TextUtils.isEmpty(id)) {
                        installmentDelLists.add(id);
                    }

                    showSerialNumber(2);
                }
            });

            tv_installment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    Intent it = new Intent(OrderModifyActivity.this, InstallmentActivity.class);
                    it.putExtra("menuName", "零售开单-");
                    it.putExtra("index", index);
                    it.putExtra("whichHelp", 3);
                    startActivityForResult(it, 30);
                }
            });
            // This runs after the stored values are set. For a sales user it overwrites the loaded
            // first salesclerk with the current user, while the second slot keeps its loaded
            // value.
            if (MainActivity.isSales == 1) {
                tv_salesclerkId1.setText(MainActivity.userId);
                tv_salesclerk1.setText(MainActivity.realName);
            }
            tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(43, index, 1);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.newInstance(43, index, 2);
                    frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
                }
            });
            ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = llyt_installments.indexOfChild(childView);
                    showRelevanceImei(43, index);
                }
            });
            // Rows are appended in call order, so callers decide the displayed order of stored
            // installments.
            llyt_installments.addView(childView);
            showSerialNumber(2);
        }
    }

    /**
     * Gathers the IMEI text of every product row, in container order, and skips empty ones.
     * Nothing removes duplicates, so two products with the same IMEI list it twice.
     */
    private void showRelevanceImei(int code, int index) {
        ArrayList<String> data = new ArrayList<>();
        for (int i = 0; i < llyt_products.getChildCount(); i++) {
            TextView tv_relevanceImei = (TextView) llyt_products.getChildAt(i).findViewById(R.id.item_ordering_product_tv_imei);
            String relevanceImei = tv_relevanceImei.getText().toString();
            if (!TextUtils.isEmpty(relevanceImei)) {
                data.add(relevanceImei);
            }
        }
        // With no IMEI available, no dialog opens and no RelevanceImeiEvent can reach the
        // requesting row.
        if (data.size() == 0) {
            Toast.makeText(getApplicationContext(), "无可用串号！", Toast.LENGTH_SHORT).show();
        } else {
            // The dialog receives the list along with the caller's code and row index, which
            // onRelevanceImeiEvent then uses to choose the container and the row to update.
            FragmentHelpRelevanceImei frgHelpRelevanceImei = FragmentHelpRelevanceImei.newInstance(data, code, index);
            frgHelpRelevanceImei.show(getSupportFragmentManager(), "HelpDialog");
        }
    }

}
