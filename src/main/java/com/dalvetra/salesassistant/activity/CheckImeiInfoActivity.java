/*
 * Shows the IMEIs of one product passed in the "itemInfo" extra, lets the user filter and delete
 * them, and returns the edited product when going back. initView reads the product and its
 * "index", shows its name and IMEI count, and gives CheckImeiInfoAdapter a copy of the IMEI list.
 * search narrows that copy in place. delete removes an IMEI from the product's own list and lowers
 * the count. onBackPressed returns the product with RESULT_OK only after a delete; otherwise it
 * behaves as a normal back.
 */
package com.dalvetra.salesassistant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.adapter.CheckImeiInfoAdapter;
import com.dalvetra.salesassistant.domain.ProductDetail;
import com.dalvetra.salesassistant.util.BaseTools;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @PackageName:com.dalvetra.salesassistant.activity
 * @Description: 检查order界面的商品的串号
 */
public class CheckImeiInfoActivity extends BaseActivity {

    private TextView tv_full_name;
    private TextView tv_qty;
    private CheckBox cb_edit;

    private ListView lv_order;

    private EditText et_search;

    private ProductDetail productDetails;
    /**
     * Read from the "index" extra, or -1 when absent; it is sent back unchanged so the caller can
     * match the result to its row.
     */
    private int indexOfChild;
    private List<ProductDetail.ImeisBean> imeisBeanList;
    private CheckImeiInfoAdapter adapter;
    private String fuzzyMatchStr;
    /**
     * Count shown on screen; it starts as the number of IMEIs, drops by one per delete without
     * going below 0, and is written to the product's qty.
     */
    private int originalQty;
    /**
     * Set by the first delete; onBackPressed uses it to decide whether to return a result.
     */
    private boolean isDeleted;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_imei_info);

        initView();

    }

    private void initView() {

        Intent intent = getIntent();
        indexOfChild = intent.getIntExtra("index", -1);
        productDetails = (ProductDetail) intent.getSerializableExtra("itemInfo");

        tv_title = (TextView) findViewById(R.id.common_tv_title);
        ibtn_back = (ImageButton) findViewById(R.id.common_ibtn_back);
        ibtn_back.setOnClickListener(this);
        et_search = (EditText) findViewById(R.id.common_search_et_input);
        lv_order = (ListView) findViewById(R.id.imei_info_lv);
        tv_full_name = (TextView) findViewById(R.id.imei_info_tv_full_name);
        tv_qty = (TextView) findViewById(R.id.imei_info_tv_qty);
        cb_edit = (CheckBox) findViewById(R.id.imei_info_cb_edit);


        // Without the extra, the screen stays empty and neither the search nor the edit listener
        // is set.
        if (productDetails != null) {
            tv_full_name.setText(productDetails.getProductFullName());
            originalQty = productDetails.getImeis() == null ? 0 : productDetails.getImeis().size();
            tv_qty.setText(originalQty + "");

            et_search.setHint("串号");
            tv_title.setText("串号");

            // A copy, so filtering the shown list leaves the product's IMEI list whole; null when
            // the product has no IMEIs.
            imeisBeanList = productDetails.getImeis() == null ? null : new ArrayList<>(productDetails.getImeis());

            adapter = new CheckImeiInfoAdapter(CheckImeiInfoActivity.this, imeisBeanList);
            lv_order.setAdapter(adapter);

            et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean isExecute = false;
                    if (actionId == R.id.search || actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                        fuzzyMatchStr = et_search.getText().toString().replace(" ", "");

                        if (!TextUtils.isEmpty(fuzzyMatchStr)) {
                            // With nothing to search in, it returns false without hiding the
                            // keyboard.
                            if (imeisBeanList == null || imeisBeanList.isEmpty()) {
                                return false;
                            }
                            BaseTools.toggleSoftInput(getApplicationContext());
                            // Input shorter than 5 characters still hides the keyboard and
                            // consumes the action, but leaves the list unfiltered.
                            if (fuzzyMatchStr.length() >= 5) {
                                search(fuzzyMatchStr, imeisBeanList);
                            }
                            isExecute = true;
                        }
                    }
                    return isExecute;
                }
            });

            //编辑模式
            cb_edit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        // Delete status 1 while the box is checked and 0 otherwise;
                        // notifyDataSetChanged redraws the rows in the new mode.
                        adapter.setDeleteStatus(1);
                        cb_edit.setText(getString(R.string.edit_done));
                    } else {
                        adapter.setDeleteStatus(0);
                        cb_edit.setText(getString(R.string.edit_editing));
                    }
                    adapter.notifyDataSetChanged();
                }
            });

        }

    }


    public void search(String name, List<ProductDetail.ImeisBean> imeisBeanList) {

        List<ProductDetail.ImeisBean> results = new ArrayList<>();
        // Pattern.quote makes the input match literally, CASE_INSENSITIVE ignores letter case, and
        // find accepts a match anywhere, so "12345" matches an IMEI of "860012345678".
        Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);//编译正则表达式
        //模板匹配
        for (int i = 0; i < imeisBeanList.size(); i++) {

            Matcher matcher = pattern.matcher(imeisBeanList.get(i).getImei());
            if (matcher.find()) {
                results.add(imeisBeanList.get(i));
            }
        }

        // Filtering replaces the contents of the list the adapter shows, which is a copy of
        // productDetails.getImeis(); the product itself keeps all IMEIs, and a
        // later search can only narrow the result further.
        imeisBeanList.clear();
        imeisBeanList.addAll(results);
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onClick(View v) {
        if (v.getId() == ibtn_back.getId()) {
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Only after a delete is RESULT_OK sent with the index and the edited product; otherwise
        // the default back sets no result here.
        if (isDeleted) {
            Intent it = new Intent();
            it.putExtra("index", indexOfChild);
            it.putExtra("itemInfo", productDetails);
            setResult(RESULT_OK, it);
            finish();

        } else {
            super.onBackPressed();
        }
    }

    public void delete(int position, String imei) {
        isDeleted = true;

        // For example, a product with 3 IMEIs reaches 0 after three deletes, and further calls
        // keep it at 0.
        if (originalQty > 0) {
            originalQty--;
        }
        tv_qty.setText(originalQty + "");
        List<ProductDetail.ImeisBean> imeisBeanOriginalList = productDetails.getImeis();

        // imeisBeanOriginalList is the product's list; the adapter has already removed the row
        // from its copy.
        for (int i = 0; i < imeisBeanOriginalList.size(); i++) {

            ProductDetail.ImeisBean imeisBean = imeisBeanOriginalList.get(i);
            // Only the first IMEI that is equal is removed; if none matches, the list is unchanged
            // but the count was still lowered above.
            if (imei.equals(imeisBean.getImei())) {
                imeisBeanOriginalList.remove(i);
                break;
            }
        }
        // The product's qty is set to the on-screen count, so the object returned on back carries
        // both the new IMEI list and the new qty.
        productDetails.setQty(originalQty);
        productDetails.setImeis(imeisBeanOriginalList);
        adapter.notifyDataSetChanged();

    }
}
