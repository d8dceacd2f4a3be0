/*
 * Builds and edits the repeated line items of an order form: product, combo, installment and
 * assurance rows, each inflated into its own LinearLayout container. addComboViewItem turns a
 * returned Intent's extras into a new combo row. It applies the field configuration, fills the
 * row, wires click handlers that open pickers carrying the row's current index, then appends and
 * renumbers. updateViewItem uses such an index to rewrite fields of an existing row, and
 * clearRelevanceImei blanks linked IMEI fields across the combo, installment and assurance rows.
 * The rows share listConfigs, calendar, ccId, companyId and one cached customer-type dialog.
 */
package com.dalvetra.salesassistant.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.domain.BillFieldConfig;
import com.dalvetra.salesassistant.fragment.FragmentHelpCombosType;
import com.dalvetra.salesassistant.fragment.FragmentHelpCustType;
import com.dalvetra.salesassistant.fragment.FragmentHelpOrderSalesman;
import com.dalvetra.salesassistant.widget.ClearDialog;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Row position is the only row identity used here: pickers are opened with a child index and send
 * it back, so every add or remove must be followed by renumbering.
 */
public class OrderModifyActivity extends BaseActivity implements ClearDialog.OnExecuteListener{

    /**
     * Each child of these four containers is one inflated row; a row's position in its container
     * is the "index" passed to and from pickers.
     */
    private LinearLayout llyt_products;
    private LinearLayout llyt_combos;
    private LinearLayout llyt_installments;
    private LinearLayout llyt_assurances;
    /**
     * Field configuration keyed by field name. While null or empty, new combo rows keep their
     * layout's default visibility and editability.
     */
    private HashMap<String, BillFieldConfig> listConfigs;
    /**
     * One Calendar shared by every date field of every row; each date click overwrites it, so it
     * keeps the last date any row set.
     */
    private Calendar calendar;
    private String companyId;
    private String ccId;
    /**
     * Created on first use and reused for every row afterwards.
     */
    private FragmentHelpCustType fragmentHelpCustType;
    private String productId;
    private String id;
    
    {
        // Instance initializer; it runs before any constructor body and leaves the config map null
        // until it is loaded.
        listConfigs = null;
    }
    
    /**
     * 更新序号
     * @param flag 区分是哪一个布局下的view
     */
    private void showSerialNumber(int flag){
        // Flag picks the container: 0 products, 1 combos, 2 installments, 3 assurances; any other
        // value changes nothing.
        if(flag == 0){
            // Labels follow current child order, e.g. after the second of three rows is removed
            // the remaining two read #1 and #2, so this must run after every add or remove.
            for(int i = 0;i<llyt_products.getChildCount();i++){
                View inflate = llyt_products.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_product_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }else if(flag == 1){
            // Same renumbering for combo rows, using the combo layout's own number view id.
            for(int i = 0;i<llyt_combos.getChildCount();i++){
                View inflate = llyt_combos.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_combos_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }else if(flag == 2){
            // Same renumbering for installment rows.
            for(int i = 0;i<llyt_installments.getChildCount();i++){
                View inflate = llyt_installments.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_installment_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }else if(flag == 3){
            // Same renumbering for assurance rows.
            for(int i = 0;i<llyt_assurances.getChildCount();i++){
                View inflate = llyt_assurances.getChildAt(i);
                TextView tv_number = (TextView) inflate.findViewById(R.id.item_ordering_assurance_tv_number);
                tv_number.setText("#"+(i+1));
            }
        }
    }
    

    /**
     * 清除IMEI
     * @param clearTag 为1时清除全部关联IMEI，否则只清除与imeiOfIndex相同的
     */
    private void clearRelevanceImei(int clearTag, String imeiOfIndex) {
        
        // The same clearing rule is applied in turn to combo, installment and assurance rows;
        // product rows are not touched.
        if(llyt_combos.getChildCount() != 0){
            for(int i=0;i<llyt_combos.getChildCount();i++){
                View inflate3 = llyt_combos.getChildAt(i);
                TextView tv_relevanceImei = 
                        (TextView) inflate3.findViewById(R.id.item_ordering_combos_tv_glimei);
                
                // clearTag 1 blanks every linked IMEI field; any other value blanks only fields
                // whose text equals imeiOfIndex.
                if(clearTag == 1){
                    tv_relevanceImei.setText(null);
                }else{
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    // An empty or null imeiOfIndex clears nothing, so blank fields are never
                    // matched against a blank key. The match is exact and case-sensitive: "A1"
                    // clears "A1" but not "a1" or "A1 ".
                    if(!TextUtils.isEmpty(imeiOfIndex) && imeiOfIndex.equals(relevanceImei)){
                        tv_relevanceImei.setText(null);
                    }
                }
            }
        }
        // Installment rows follow the same rule with their own IMEI view id.
        if(llyt_installments.getChildCount() != 0){
            for(int i=0;i<llyt_installments.getChildCount();i++){
                View inflate3 = llyt_installments.getChildAt(i);
                TextView tv_relevanceImei = 
                        (TextView) inflate3.findViewById(R.id.item_ordering_installment_tv_glimei);
                
                if(clearTag == 1){
                    tv_relevanceImei.setText(null);
                }else{
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if(!TextUtils.isEmpty(imeiOfIndex) && imeiOfIndex.equals(relevanceImei)){
                        tv_relevanceImei.setText(null);
                    }
                }
            }
        }
        // Assurance rows follow the same rule with their own IMEI view id.
        if(llyt_assurances.getChildCount() != 0){
            for(int i=0;i<llyt_assurances.getChildCount();i++){
                View inflate3 = llyt_assurances.getChildAt(i);
                TextView tv_relevanceImei = 
                        (TextView) inflate3.findViewById(R.id.item_ordering_assurance_tv_glimei);
                
                if(clearTag == 1){
                    tv_relevanceImei.setText(null);
                }else{
                    String relevanceImei = tv_relevanceImei.getText().toString();
                    if(!TextUtils.isEmpty(imeiOfIndex) && imeiOfIndex.equals(relevanceImei)){
                        tv_relevanceImei.setText(null);
                    }
                }
            }
        }
    }


    /**
     * 更新指定位置View的数据
     * @param flag 1:套餐 2:分期 3:保障
     */
    private void updateViewItem(int flag,Intent data) {
        // A missing index extra yields -1 and the method returns without changes. Otherwise index
        // must be a valid child position of the chosen container, because getChildAt returns null
        // for an out-of-range position and the next findViewById call would throw.
        int index = data.getIntExtra("index", -1);
        if(index == -1)
            return;
        // These locals shadow the productId field; the field keeps its value.
        String productId = data.getStringExtra("productId");
        String productFullName = data.getStringExtra("productFullName");
        // Combo update rewrites only product, prices, commission rate, settlement unit, points and
        // policy id. The mobile, dates, salesperson and remark fields of the row keep what the
        // user entered.
        if(flag==1){
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            String commRate = data.getStringExtra("commRate");
            String supplierCustId = data.getStringExtra("supplierCustId");
            String supplierCustName = data.getStringExtra("supplierCustName");
            // A missing point extra defaults to 0 and, being a double, is shown as "0.0"; 5 would
            // show as "5.0".
            double point = data.getDoubleExtra("point", 0);
            String policyProductId = data.getStringExtra("policyProductId");
            
            // The row is looked up by the index the picker returned, not by any id stored in the
            // row.
            View childView = llyt_combos.getChildAt(index);
            TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
            TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
            EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
            
            TextView tv_jsdwId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
            TextView tv_jsdw = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
            
            EditText et_point = (EditText) childView.findViewById(R.id.item_ordering_combos_et_point);
            
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
            
            tv_policyProductId.setText(policyProductId);
            tv_combosId.setText(productId);
            tv_combos.setText(productFullName);
            et_amount1.setText(mbUnitPrice);
            et_amount2.setText(cashUnitPrice);
            tv_commRate.setText(commRate);
            
            tv_jsdwId.setText(supplierCustId);
            tv_jsdw.setText(supplierCustName);
            
            et_point.setText(point+"");
            
        }else if(flag==2){
            // Installment rows take only id, name and commission rate; no prices are sent for
            // them.
            String commRate = data.getStringExtra("commRate");
            
            View childView = llyt_installments.getChildAt(index);
            TextView tv_installmentId = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name_id);
            TextView tv_installment = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_name);
            TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_installment_tv_yjbl);
            
            
            tv_installmentId.setText(productId);
            tv_installment.setText(productFullName);
            tv_commRate.setText(commRate);
            
        }else if(flag==3){
            // A missing retailDisplayTag defaults to 0, which hides the cash amount block below.
            String mbUnitPrice = data.getStringExtra("mbUnitPrice");
            String cashUnitPrice = data.getStringExtra("cashUnitPrice");
            int retailDisplayTag = data.getIntExtra("retailDisplayTag", 0);
            String policyProductId = data.getStringExtra("policyProductId");
            
            View childView = llyt_assurances.getChildAt(index);
            TextView tv_assuranceId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name_id);
            TextView tv_assurance = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_name);
            EditText et_unitPrice = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_price);
            TextView tv_amount = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_amount);
            EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_assurance_et_amount2);
            LinearLayout llyt_amount2 = (LinearLayout) childView.findViewById(R.id.item_ordering_assurance_llyt_amount2);
            
            TextView tv_policyProductId = (TextView) childView.findViewById(R.id.item_ordering_assurance_tv_policy_id);
            tv_policyProductId.setText(policyProductId);
            
            tv_assuranceId.setText(productId);
            tv_assurance.setText(productFullName);
            // The editable unit price and the displayed amount both start at mbUnitPrice, so a
            // fresh assurance row shows amount equal to unit price.
            et_unitPrice.setText(mbUnitPrice);
            tv_amount.setText(mbUnitPrice);
            et_amount2.setText(cashUnitPrice);
            // Tag 1 sets View.VISIBLE (0); any other value sets View.GONE (8), which also removes
            // the block's space from the layout.
            if(retailDisplayTag == 1){
                llyt_amount2.setVisibility(0);
            }else{
                llyt_amount2.setVisibility(8);
            }
        }
    }

    /**
     * 添加套餐数据
     */
    private void addComboViewItem(Intent data) {
        // Reads the same extras as the combo branch of updateViewItem, so a newly added row and a
        // re-picked row end up with identical values.
        String productId = data.getStringExtra("productId");
        String productFullName = data.getStringExtra("productFullName");
        String mbUnitPrice = data.getStringExtra("mbUnitPrice");
        String cashUnitPrice = data.getStringExtra("cashUnitPrice");
        String commRate = data.getStringExtra("commRate");
        String supplierCustId = data.getStringExtra("supplierCustId");
        String supplierCustName = data.getStringExtra("supplierCustName");
        double point = data.getDoubleExtra("point", 0);
        String policyProductId = data.getStringExtra("policyProductId");
        
        // 1.加载预置的套餐布局文件
        final View childView = View.inflate(OrderModifyActivity.this, R.layout.item_ordering_combos, null);
        //删除控件
        TextView tv_clear = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_del);
        
        //手机号码
        EditText et_mobile = (EditText) childView.findViewById(R.id.item_ordering_combos_et_mobile);
        //套餐名称
        TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
        // The name view opens the combo picker, while the hidden id view beside it holds the
        // chosen product id that other handlers read back.
        TextView tv_combos = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name);
        //套餐价格
        EditText et_amount1 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount1);
        //首部费
        EditText et_amount2 = (EditText) childView.findViewById(R.id.item_ordering_combos_et_amount2);
        //合约类型
        TextView tv_type = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_type);
        //入网日期
        TextView tv_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_date);
        // Start and end dates each get their own picker dialog but share the activity's calendar.
        TextView tv_end_date = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_end_date);
        //备注
        EditText et_remark = (EditText) childView.findViewById(R.id.item_ordering_combos_tv_remark);
        //业务员一
        TextView tv_salesclerkId1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk_id1);
        // Salesperson one has a hidden id view next to the visible name; both are set when the
        // current user is pre-filled.
        TextView tv_salesclerk1 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk1);
        //业务员二
        TextView tv_salesclerk2 = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_salesclerk2);
        //佣金比例
        TextView tv_commRate = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_yjbl);
        
        // Linked IMEI field; clearRelevanceImei blanks it by view id.
        EditText et_relevanceImei = (EditText)
                childView.findViewById(R.id.item_ordering_combos_tv_glimei);
        ImageButton ibtn_relevanceImei = (ImageButton)
                childView.findViewById(R.id.item_ordering_combos_ibtn_glimei);
        
        
        TextView tv_ywType = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_ywtype);
        
        TextView tv_jsdw = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_jsdw);
        TextView tv_jsdwId = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_jsdw_id);
        EditText et_point = (EditText)
                childView.findViewById(R.id.item_ordering_combos_et_point);
        TextView tv_policyProductId = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_policy_id);
        TextView tv_schemeName = (TextView)
                childView.findViewById(R.id.item_ordering_combos_tv_scheme);
        
        LinearLayout llyt_mobile = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_mobile);
        LinearLayout llyt_scheme = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_scheme);
        LinearLayout llyt_name = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_name);
        LinearLayout llyt_ywtype = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_ywtype);
        LinearLayout llyt_glimei = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_glimei);
        RelativeLayout llyt_amount1 = (RelativeLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_amount1);
        RelativeLayout llyt_amount2 = (RelativeLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_amount2);
        RelativeLayout llyt_point = (RelativeLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_point);
        LinearLayout llyt_type = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_type);
        LinearLayout llyt_date = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_date);
        LinearLayout llyt_end_date = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_end_date);
        LinearLayout llyt_unit = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_unit);
        LinearLayout llyt_salesclerk1 = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk1);
        LinearLayout llyt_salesclerk2 = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_salesclerk2);
        LinearLayout llyt_remark = (LinearLayout)
                childView.findViewById(R.id.item_ordering_combos_llyt_remark);
        //动态设置数据隐藏/显示、可编辑状态
        if(listConfigs != null && !listConfigs.isEmpty()){
            // HashMap iteration order is unspecified, so config entries are applied in no fixed
            // order.
            Set<Map.Entry<String, BillFieldConfig>> entrySet = listConfigs.entrySet();
            for(Map.Entry<String, BillFieldConfig> entry : entrySet){
                String key = entry.getKey();
                BillFieldConfig config = entry.getValue();
                // Each entry's display and edit tags are passed with all row containers and input
                // views, and the key decides which ones they apply to.
                int displayTag = config.getDisplayTag();
                int editTag = config.getEditTag();
                // This pass runs before any data is filled in, and hiding a field does not stop it
                // from receiving the values set below.
                setComboVisibleAndEditStatus(key,displayTag
                        ,editTag,llyt_mobile, llyt_scheme, llyt_name, llyt_ywtype, llyt_glimei
                        , llyt_amount1, llyt_amount2, llyt_point, llyt_type, llyt_date
                        , llyt_end_date, llyt_unit, llyt_salesclerk1, llyt_salesclerk2,
                        llyt_remark, et_mobile, tv_schemeName, tv_combos, tv_ywType, et_relevanceImei,
                        et_amount1, et_amount2, et_point, tv_type, tv_date, tv_end_date, tv_jsdw,
                        tv_salesclerk1, tv_salesclerk2, et_remark);
            }
        }
        
        // Field values come straight from the extras; a missing string extra is null and leaves
        // the view empty.
        tv_policyProductId.setText(policyProductId);
        tv_combosId.setText(productId);
        tv_combos.setText(productFullName);
        et_amount1.setText(mbUnitPrice);
        et_amount2.setText(cashUnitPrice);
        tv_commRate.setText(commRate);
        
        tv_jsdwId.setText(supplierCustId);
        tv_jsdw.setText(supplierCustName);
        
        // Shown as a double string, e.g. 12 becomes "12.0".
        et_point.setText(point+"");
        
        //入网日期选择
        final DatePickerDialog combosDatePickerDialog = setListener(tv_date);
        
        //套餐结束日期
        final DatePickerDialog combosDatePickerDialog2 = setListener(tv_end_date);
        
        //清除
        tv_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removing a row shifts the positions of all later rows. Renumbering keeps labels
                // in step, and the other handlers read their position fresh with indexOfChild.
                llyt_combos.removeView(childView);
                
                showSerialNumber(1);
            }
        });
        
        //套餐名称
        tv_combos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position is looked up at click time, not captured at creation, because earlier
                // rows may have been removed since.
                int index = llyt_combos.indexOfChild(childView);

                TextView tv_schemeId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_scheme_id);
                // Passes the row's current scheme id, which is empty until a scheme has been
                // chosen.
                String schemeId = tv_schemeId.getText().toString();
                
                Intent it = new Intent(OrderModifyActivity.this,CombosActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                it.putExtra("ccId", ccId);
                it.putExtra("schemeId", schemeId);
                // The result arrives with request code 20 and carries the index back to identify
                // this row.
                startActivityForResult(it, 20);
                
            }
        });

        //套餐政策名称
        tv_schemeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                
                TextView tv_combosId = (TextView) childView.findViewById(R.id.item_ordering_combos_tv_name_id);
                // Sends the combo already chosen in this row; it is empty if no combo has been
                // picked yet.
                String mbPackId = tv_combosId.getText().toString();
                
                Intent it = new Intent(OrderModifyActivity.this,CommissionSchemeActivity.class);
                it.putExtra("menuName", "零售开单-");
                it.putExtra("index", index);
                it.putExtra("whichHelp", 3);
                it.putExtra("ccId", ccId);
                it.putExtra("mbPackId", mbPackId);
                it.putExtra("companyId", companyId);
                // Request code 90 distinguishes this scheme picker's result from the combo
                // picker's 20.
                startActivityForResult(it, 90);
                
            }
        });
        
        //合约类型
        tv_type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                
                // One dialog serves all rows: only its index is updated before each show, so it
                // always holds the index of the row clicked last.
                if(fragmentHelpCustType == null){
                    fragmentHelpCustType = FragmentHelpCustType.newInstance(null, null);
                    fragmentHelpCustType.setIndex(index);
                }else{
                    fragmentHelpCustType.setIndex(index);
                }
                fragmentHelpCustType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        

        //入网日期
        tv_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For an empty field, calendar is set to its own fields, which leaves it on
                // whatever date it already holds, such as the last date picked in any row.
                String date = tv_date.getText().toString();
                if(TextUtils.isEmpty(date)){
                    calendar.set(calendar.get(Calendar.YEAR),
                            calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH));
                }else{
                    // Expects three numeric parts separated by '-', year then month then day;
                    // fewer parts or non-numeric text makes the parse throw.
                    String[] s = date.split("-");
                    int year = Integer.parseInt(s[0]);
                    int month = Integer.parseInt(s[1]);
                    int day = Integer.parseInt(s[2]);
                    
                    // Calendar months are zero-based, so a stored month 7 is set as 6.
                    calendar.set(year, month-1, day);
                }
                
                
                // The dialog object is reused across clicks, so it must be reset to this field's
                // date before show or it would open on the previous selection.
                combosDatePickerDialog.updateDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                combosDatePickerDialog.show();
                
            }
        });
        

        //套餐结束日期
        tv_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String date = tv_end_date.getText().toString();
               if(TextUtils.isEmpty(date)){
                   calendar.set(calendar.get(Calendar.YEAR),
                           calendar.get(Calendar.MONTH),
                           calendar.get(Calendar.DAY_OF_MONTH));
               }else{
                   // Splitting on the escaped "\\-" matches the same hyphen as "-" above, so both
                   // date fields parse identically.
                   String[] s = date.split("\\-");
                   int year = Integer.parseInt(s[0]);
                   int month = Integer.parseInt(s[1]);
                   int day = Integer.parseInt(s[2]);
                   
                   // Same zero-based month adjustment as for the start date.
                   calendar.set(year, month-1, day);
               }
               // The end-date dialog is reset the same way before each show.
               combosDatePickerDialog2.updateDate(calendar.get(Calendar.YEAR),
                       calendar.get(Calendar.MONTH),
                       calendar.get(Calendar.DAY_OF_MONTH));
               combosDatePickerDialog2.show();
             }
        });

        
        // When the signed-in user is a salesperson (isSales 1), salesperson one is pre-filled with
        // their user id and real name; the user can still change it via the picker below.
        if(MainActivity.isSales == 1){
            tv_salesclerkId1.setText(MainActivity.userId);
            tv_salesclerk1.setText(MainActivity.realName);
        }

        //业务员一
        tv_salesclerk1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                
                // Both salesperson pickers use code 42 and the row index; the third argument, 1
                // here and 2 below, tells the two salesperson fields apart.
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.
                        newInstance(42, index, 1);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        //业务员二
        tv_salesclerk2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                FragmentHelpOrderSalesman frgHelpOrderSaleman = FragmentHelpOrderSalesman.
                        newInstance(42, index, 2);
                frgHelpOrderSaleman.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        
        //关联imei
        ibtn_relevanceImei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // Passes code 42 with the row's current position so the chosen IMEI can be written
                // back to this row.
                showRelevanceImei(42,index);
                
            }
        });
        
        tv_ywType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                // Business-type picker, opened with code 45 and this row's position.
                FragmentHelpCombosType frgHelpCombosType = FragmentHelpCombosType.newInstance(45, index);
                frgHelpCombosType.show(getSupportFragmentManager(), "HelpDialog");
            }
        });
        
        tv_jsdw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = llyt_combos.indexOfChild(childView);
                Intent it = new Intent(OrderModifyActivity.this, SupplierCustomerHelpActivity.class);
                it.putExtra("code", 46);
                it.putExtra("index", index);
                it.putExtra("menuName", "零售开单-");
                // Started with startActivity rather than startActivityForResult, so no result
                // returns through this activity's result callback; the code 46 and index travel
                // only as extras.
                startActivity(it);
                
            }
        });
        
        //动态往容器中添加布局文件
        llyt_combos.addView(childView);
        //根据动态添加的数据 计算总金额
        setComboDataChangeListener(et_amount1);
        
        // The total is recomputed once the row is in the container with its amount listener
        // attached, so the new row's price counts immediately.
        calculatorTotalMoney();
        
        // Renumbering gives the appended row the label #n, where n is the new combo count.
        showSerialNumber(1);
    }

}
