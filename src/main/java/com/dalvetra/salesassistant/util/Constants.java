/*
 * Shared constants for the app: API paths, fixed message texts, key names, server addresses, the
 * platform code, request codes for help searches, the page size and a session-expiry code.
 * HOST_DYNAMIC_PREFIX and UPLOAD_HOST are mutable statics rather than constants. Any code can
 * change them at runtime, and every reader then sees the new value.
 */
package com.dalvetra.salesassistant.util;

/**
 * 功能:公共常量
 */

public class Constants
{
    //微信APP_ID
    public static final String APP_ID="YOUR_WECHAT_APP_ID";

    //动态前缀参数
    public static String HOST_DYNAMIC_PREFIX="https://erp-server.example/sales_app/";//外网服务器地址

    //临时存储的微信unionid
    public static final String SP_WX_UNIONID=""+"wx_unionid";

    /**
     * These are relative paths without a leading slash, meant to follow a base address that ends
     * in a slash, as DEFAULT_HOST does.
     */
    public static final String API_LOGIN="user/login";//登录
    public static final String API_OTHERS="common/interfaceCall";// 调用其它Api接口
    public static final String API_UNION_ID="user/getUnionId";// 获取unionid

    /**
     * Fixed user-facing texts, kept in one place so every screen shows the same wording.
     */
    public static final String LOADING_SUCCEED="已加载完全部数据";
    public static final String EMPTY_DATA="无数据";
    public static final String REQUEST_ERROR="请求出错";
    public static final String SAVE_SUCCEEDED="保存成功";
    public static final String OPERATION_SUCCEED="操作成功";

    public static final String REPORT_CODE="FromAndroid";//上传功能码用

    /**
     * These are key names: a value saved under one of them can only be read back with the same
     * string. Renaming a key therefore leaves values saved under the old name unreachable.
     */
    public static final String SP_DATE_RANGE="date_range_params";//最近的日期区间参数
    public static final String SP_KEY_USERNAME="username";//登录成功的用户名
    public static final String SP_KEY_ACCOUNT="account";//账号
    public static final String SP_KEY_HOST_DYNAMIC_PREFIX="host_dynamic_prefix";//登录成功的动态前缀参数
    public static final String SP_KEY_HOST_UPLOAD="host_upload_attachment";//登录成功的上传附件地址

    public static final String KEY_WX_CODE="wx_code";//微信验证码
    public static final String SP_KEY_UNIONID="unionid";//微信触发的unionid
    public static final String SP_KEY_HEADIMGURL="headimgurl";//微信用户头像
    public static final String SP_KEY_NICKNAME="nickname";//微信用户昵称

    public static final String UPDATE_HOST="http://172.16.199.25/update.xml";//更新配置Host
    public static final String DEFAULT_HOST="https://erp-server.example/sales_app/";//外网服务器默认地址
    /**
     * Built from DEFAULT_HOST once, when the class loads, so it keeps pointing at the default
     * server even after HOST_DYNAMIC_PREFIX changes.
     */
    public static final String HOST_CONFIGS=DEFAULT_HOST+"common/getDomainConfigs";//查询域名配置表地址
    /**
     * Stays null until some code assigns it, so readers must handle null.
     */
    public static String UPLOAD_HOST=null;//上传地址
    public static final String ALL_MENU="menu";//所有菜单
    public static final String OFTEN_USE_MENU="often_use_menu";//常用菜单
    /**
     * The value 100 lies outside the 1 to 67 range used by the help codes below.
     */
    public static final int SEND_PRINT_MSG=100;//发送打印信息对应的code

    /**
     * BaseTools.getPlatform resolves this code to "APP".
     */
    public static final String PLATFORM="003";//平台

    //帮助搜索Code
    public static final int COMPANY_HELP_CODE=1;
    /**
     * Help codes run from 1 to 67 with 48 unused, and every value is distinct within this list, so
     * a new code needs a value not already taken here.
     */
    public static final int INVENTORY_HELP_CODE=2;
    public static final int TYPE_HELP_CODE=3;
    public static final int BRAND_HELP_CODE=4;
    public static final int MODEL_HELP_CODE=5;
    public static final int ACCTCOMPANY_HELP_CODE=6;
    public static final int SALEMAN_HELP_CODE=7;
    public static final int BILLTYPE_HELP_CODE=8;
    public static final int VISITWAY_HELP_CODE=9;
    public static final int CASHWAY_HELP_CODE=10;
    public static final int CUSTTYPE_HELP_CODE=11;
    public static final int CARDTYPE_HELP_CODE=12;
    public static final int ACCOUNT_HELP_CODE=13;
    public static final int WAREHOUSE_TYPE_HELP_CODE=14;
    public static final int SALE_TYPE_HELP_CODE=15;
    public static final int PRODUCT_COLOR_HELP_CODE=16;
    public static final int PRODUCT_VERSION_HELP_CODE=17;
    public static final int DATA_CATEGORY_HELP_CODE=18;
    public static final int DATA_PRODUCT_HELP_CODE=19;
    /**
     * GO_TO_INVENTORYIMEI_CODE and ROW below also use the value 20.
     */
    public static final int DATA_PRODUCT_HELP_CODE2=20;
    public static final int TO_INVENTORY_HELP_CODE=21;
    public static final int PRODUCT_BARCODE_HELP=22;
    public static final int CUSTOMER_HELP_CODE=23;
    public static final int DOWN_PAYMENT_HELP_CODE=24;
    public static final int VIP_INFO_HELP_CODE=25;
    public static final int WORK_GOAL_HELP_CODE=26;
    public static final int WORK_PERIOD_HELP_CODE=27;
    public static final int WORK_TYPE_HELP_CODE=28;
    public static final int STORE_TAG_HELP_CODE=29;
    public static final int COMPANY_TYPE_HELP_CODE=30;
    public static final int TASK_NAME_HELP_CODE=31;
    public static final int TRANSFER_IN_COMPANY_HELP_CODE=32;
    public static final int TRANSFER_IN_INVENTORY_HELP_CODE=33;
    public static final int BILL_FROM_HELP_CODE=34;
    public static final int DOWNPAYMENT_TYPE_HELP_CODE=35;
    public static final int AUDIT_STATUS_HELP_CODE=36;
    public static final int BILL_STATUS_HELP_CODE=37;
    public static final int SALESMAN_HELP_CODE2=38;
    public static final int DATE_TYPE_HELP_CODE=39;
    public static final int ALLOC_STATUS_HELP_CODE=40;
    public static final int PRODUCT_TYPE_HELP_CODE=41;
    public static final int SUPPLIER_HELP_CODE=42;
    public static final int HAS_IMEI_HELP_CODE=43;
    public static final int BILLTYPE_HELP_CODE3=44;
    public static final int SALE_INSURANCE_CALWAY_HELP_CODE=45;
    public static final int GROUP_TYPE_HELP_CODE=46;
    public static final int PURCHASE_END_TAG_HELP_CODE=47;
    public static final int GROUP_TYPE_HELP_CODE2=49;
    public static final int AREA_HELP_CODE=50;
    public static final int SEARCH_IMEI_FROM_WAREHOUSE=51;
    public static final int SALE_WAY_HELP_CODE=52;
    public static final int SUPPLIER_TYPE_HELP_CODE=53;
    public static final int ACCOUNT_SUMMARY_HELP_CODE=54;
    public static final int ACCOUNT_TYPE_HELP_CODE=55;
    /**
     * Although its name differs, it sits in the help-code sequence, so its value 56 is taken there
     * too.
     */
    public static final int ATTACHMENT_RESULT_OK=56;
    public static final int GOAL_TYPE_HELP_CODE=57;
    public static final int SHOW_ZERO_HELP_CODE=58;
    public static final int LOGISTICS_HELP_CODE=59;
    public static final int LOGISTICS_TYPE_HELP_CODE=60;
    public static final int PAY_WAY_HELP_CODE=61;
    public static final int CUSTOMER_UPLOAD_TAG_HELP_CODE=62;
    public static final int OPERATOR_HELP_CODE=63;
    public static final int MBPACK_CATEGORY_HELP_CODE=64;
    public static final int CASHTYPE_HELP_CODE=65;
    public static final int PRODUCT_MARK_HELP_CODE=66;
    public static final int POLICY_HELP_CODE=67;

    //转到查询产品串码页返回的标记
    public static final int GO_TO_INVENTORYIMEI_CODE=20;//产品串码

    //无限滚动页面请求数据参数设置
    public static final int ROW=20;
    /**
     * Result code 405 marks an expired session.
     */
    public static final int RESULT_CODE_INVALID=405;//会话过期

}
