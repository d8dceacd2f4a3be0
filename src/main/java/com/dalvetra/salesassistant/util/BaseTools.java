/*
 * Stateless static helpers shared by the app's screens: density-based unit conversion, toasts and
 * a hint dialog, regular-expression input checks, lookups that turn status codes into display
 * labels, number formatting and masking, and window, status bar and dialog sizing. No method keeps
 * state between calls, so they can be called in any order. The only outside state read is the
 * static flag on MainActivity returned by isOldErp. The platform code in Constants.PLATFORM is one
 * of the ids getPlatform resolves.
 */
package com.dalvetra.salesassistant.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvetra.salesassistant.MainActivity;
import com.dalvetra.salesassistant.R;
import com.dalvetra.salesassistant.widget.ViewPagerScroller;

import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * 功能：通用型工具类
 */
public class BaseTools
{
    //dp转px
    public static int dip2px(Context context, float dpValue)
    {
        // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.75, 10dp gives
        // 27.5 + 0.5, truncated to 28.
        float scale=context.getResources().getDisplayMetrics().density;
        return (int)(dpValue*scale+0.5f);
    }

    //px转dp
    public static int px2dip(Context context, float pxValue)
    {
        // Uses the same rounding as dip2px in reverse: 28 px at density 2.75 is about 10.18, which
        // becomes 10.
        float scale=context.getResources().getDisplayMetrics().density;
        return (int)(pxValue/scale+0.5f);
    }

    // 显示消息
    public static void showToast(Context context, String toastStr, int toastLength)
    {
        Toast.makeText(context,toastStr,toastLength).show();
    }

    //显示消息（居中）
    public static void showToastCenter(Context context, String toastStr, int toastLength)
    {
        Toast toast=Toast.makeText(context,toastStr,toastLength);
        // Centers the toast with no offset instead of using the default lower position.
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    // 检查网络是否可用
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns false when there is no connectivity service or no active network; otherwise it
        // returns the active network's availability flag.
        if (cm != null)
        {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isAvailable())
            {
                return true;
            }
        }
        return false;
    }

    /**  
     * 通过反射来实现获取私有字段mScroller  
     * @param viewPager  
     */
    public static void initViewPagerScroll(ViewPager viewPager)  
    {
        try  
        {
            // Swaps the pager's private mScroller for a ViewPagerScroller built on the pager's
            // context, so page changes scroll through it. If the field can't be found or set, the
            // exception is printed and the pager keeps its own scroller.
            Field mField = ViewPager.class.getDeclaredField("mScroller");
            mField.setAccessible(true);
            ViewPagerScroller mScroller = new ViewPagerScroller(viewPager.getContext());  //通过反射来实现获取私有字段mScroller
            mField.set(viewPager,mScroller);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //显示软键盘或关闭软键盘
    public static void toggleSoftInput(Context context)
    {
        // Shows the keyboard when hidden and hides it when shown; HIDE_NOT_ALWAYS leaves a
        // keyboard shown with SHOW_FORCED in place. Does nothing without a manager.
        InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm!=null)
            imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //检测是否为手机号码
    public static boolean isMobileNO(String mobiles)
    {
        // Matches the whole string as 11 digits: "13812345678" passes, while a "+86" prefix,
        // spaces or a second digit of 0 to 2 fail. Empty or null input returns false.
        String telRegex="[1][3456789]\\d{9}";// "[1]"代表第1位,为数字1;"[3456789]"代表第二位可以为3~9;"\\d{9}"代表后面是9位0～9的数字
        return !TextUtils.isEmpty(mobiles) && mobiles.matches(telRegex);
    }

    //检测是否为邮箱
    public static boolean checkEmail(String email)
    {
        if(TextUtils.isEmpty(email))
        {
            return false;
        }
        String regex="\\w+@\\w+\\.[a-z]+(\\.[a-z]+)?";
        return Pattern.matches(regex,email);
    }

    //检测身份证
    public static boolean checkIdCard(String idCard)
    {
        if(TextUtils.isEmpty(idCard))
        {
            return false;
        }
        // Accepts 15 to 18 characters: a non-zero digit, 13 to 16 more digits, then one letter or
        // digit. The check digit and the birth date are not verified.
        String regex="[1-9]\\d{13,16}[a-zA-Z0-9]{1}";
        return Pattern.matches(regex,idCard);
    }

    //获取呈批名称
    public static String getApproveResult(int approveResult)
    {
        // Labels codes -1, -2, 0, 1, 3 and 4; code 2 and any other value give an empty string. The
        // returned-for-review label is code -1 here but code 3 in getAuditStatus, so the two
        // mappings can't be swapped.
        if(approveResult==-1)
        {
            return "审批退回";
        }
        else
        {
            if(approveResult==-2)
            {
                return "审批撤销";
            }
            else
            {
                if(approveResult==0)
                {
                    return "提交审批";
                }
                else
                {
                    if(approveResult==1)
                    {
                        return "审批通过";
                    }
                    else
                    {
                        if(approveResult==3)
                        {
                            return "提交待处理";
                        }
                        else
                        {
                            if(approveResult==4)
                            {
                                return "最后节点审批完成";
                            }
                            else
                            {
                                return "";
                            }
                        }
                    }
                }
            }
        }
    }

    //获取呈批状态名称
    public static String getAuditStatus(int auditStatus)
    {
        // Each code from -1 to 4 has a label; any other value gives an empty string.
        if(auditStatus==0)
        {
            return "无需审批";
        }
        else
        {
            if(auditStatus==-1)
            {
                return "未提交审批";
            }
            else
            {
                if(auditStatus==1)
                {
                    return "审批通过";
                }
                else
                {
                    if(auditStatus==2)
                    {
                        return "审批中";
                    }
                    else
                    {
                        if(auditStatus==3)
                        {
                            return "审批退回";
                        }
                        else
                        {
                            if(auditStatus==4)
                            {
                                return "审批撤销";
                            }
                            else
                            {
                                return "";
                            }
                        }
                    }
                }
            }
        }
    }

    //获取单据冲减退货状态
    public static String getBillStatus(int billStatus)
    {
        // Codes 1 to 7 each have a label, and every other value gives an empty string.
        if(billStatus==1)
        {
            return "未冲减";
        }
        else
        {
            if(billStatus==2)
            {
                return "已冲减";
            }
            else
            {
                if(billStatus==3)
                {
                    return "已退还";
                }
                else
                {
                    if(billStatus==4)
                    {
                        return "部分冲减";
                    }
                    else
                    {
                        if(billStatus==5)
                        {
                            return "部分退还";
                        }
                        else
                        {
                            if(billStatus==6)
                            {
                                return "部分冲减部分退还";
                            }
                            else
                            {
                                if(billStatus==7)
                                {
                                    return "已冲减且已退还";
                                }
                                else
                                {
                                    return "";
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    //获取调拨状态名称
    public static String getAllocStatus(int allocStatus)
    {
        // Only 0, 1 and -1 have labels; anything else gives an empty string.
        if(allocStatus==0)
        {
            return "未移入";
        }
        else if(allocStatus==1)
        {
            return "已移入";
        }
        else if(allocStatus==-1)
        {
            return "已终止";
        }
        else
        {
            return "";
        }
    }

    /**
     * 获取平台名称
     * @param platTypeId 平台类型id(001:erp/002:销售助手/003:APP)
     * @return 平台名称
     */
    public static String getPlatform(String platTypeId)
    {
        // Unlike the other lookups, this one returns null instead of an empty string for an empty,
        // null or unknown id, so callers must handle null.
        String platform = null;
        if(!TextUtils.isEmpty(platTypeId)){
            if (platTypeId.equals("001")) {
                platform = "erp";
            } else if (platTypeId.equals("002")) {
                platform = "销售助手";
            } else if (platTypeId.equals("003")) {
                    platform = "APP";
            }
        }
        return platform;
    }

    //全屏显示对话框
    public static void setDialogFullScreen(DialogFragment dialogFragment)
    {
        Activity activity=dialogFragment.getActivity();
        if(activity!=null)
        {
            // Anchors the dialog to the bottom at full width and one third of the screen height,
            // on a white background: a 1920-pixel-high display gives 640 pixels. The dialog must
            // already exist, and nothing happens once the fragment has no activity.
            Dialog dialog=dialogFragment.getDialog();
            Window mWindow=dialog.getWindow();
            // 设置背景色
            mWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(dialogFragment.getActivity(),R.color.common_background_white)));
            DisplayMetrics mDisplayMetrics=new DisplayMetrics();
            // 获取屏幕分辨率
            dialogFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            // 为获取屏幕宽、高
            WindowManager.LayoutParams mParams=mWindow.getAttributes();
            // 宽度充满全屏
            mParams.gravity=Gravity.BOTTOM;
            mParams.width=WindowManager.LayoutParams.MATCH_PARENT;
            // 设置高度
            mParams.height=mDisplayMetrics.heightPixels/3;
            // 设置生效
            mWindow.setAttributes(mParams);
        }
    }
    //全屏显示对话框
    public static void setDialogFullScreen(DialogFragment dialogFragment, int average)
    {
        Activity activity=dialogFragment.getActivity();
        if(activity!=null)
        {
            // Works like the single-argument form, but the height is the screen height divided by
            // average: 1920 with average 4 gives 480. Because this is integer division, an average
            // of 0 throws ArithmeticException.
            Dialog dialog=dialogFragment.getDialog();
            Window mWindow=dialog.getWindow();
            // 设置背景色
            mWindow.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(dialogFragment.getActivity(),R.color.common_background_white)));
            DisplayMetrics mDisplayMetrics=new DisplayMetrics();
            // 获取屏幕分辨率
            dialogFragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
            // 为获取屏幕宽、高
            WindowManager.LayoutParams mParams=mWindow.getAttributes();
            mParams.gravity=Gravity.BOTTOM;
            // 宽度充满全屏
            mParams.width=WindowManager.LayoutParams.MATCH_PARENT;
            // 设置高度
            mParams.height=mDisplayMetrics.heightPixels/average;
            // 设置生效
            mWindow.setAttributes(mParams);
        }
    }

    //是否为旧版erp
    public static boolean isOldErp()
    {
        // Returns whatever value was last assigned to the static flag on MainActivity.
        return MainActivity.isOldErp;
    }

    //判断Activity是否Destroy
    public static boolean isViewActive(Activity activity)
    {
        if(activity==null)
        {
            return false;
        }
        else
        {
            // A finishing activity already counts as inactive, even before it is destroyed.
            return !activity.isDestroyed() && !activity.isFinishing();
        }
    }

    //获得缓存文件目录
    public static String getDiskCacheDir(Context context)
    {
        String cachePath;
        // The external cache is used when storage is mounted or not removable;
        // getExternalCacheDir() can still return null, in which case the internal cache is used.
        if((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) && context.getExternalCacheDir()!=null)
        {
            cachePath=context.getExternalCacheDir().getPath();
        }
        else
        {
            cachePath=context.getCacheDir().getPath();
        }
        return cachePath;
    }

    //修改状态栏
    public static void initStatus(Activity context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // From Lollipop on, content is laid out under a transparent status bar, so layouts
            // must leave room for the bar themselves. Older versions instead get the
            // translucent-status flag ORed into the window's existing flags.
            int option=View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            context.getWindow().getDecorView().setSystemUiVisibility(option);
            context.getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        else
        {
            WindowManager.LayoutParams localLayoutParams=context.getWindow().getAttributes();
            localLayoutParams.flags=WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags;
        }
    }

    //改变文本颜色（大于0为红色，否则为绿色）
    public static String switchTextColor(Context context, TextView textView, double growthRate)
    {
        String content;
        // Only positive rates get red text and a "+" prefix. Zero and negative rates are green and
        // use Java's plain double text: 0.05 gives "+0.05", -0.1 gives "-0.1" and 0 gives "0.0".
        if(growthRate > 0)
        {
            textView.setTextColor(ContextCompat.getColor(context, R.color.red_text_color));
            content="+"+growthRate;
        }
        else
        {
            textView.setTextColor(ContextCompat.getColor(context,R.color.green_text_color));
            content=""+growthRate;
        }
        return content;
    }

    //格式化数字
    public static String formatNumber(double num)
    {
        // Values below 10000, negatives included, go to ArithUtils.format4 with 2. Larger values
        // are divided by 10000 and formatted to two decimals, and trailing zero decimals are
        // dropped: 120000 gives "12万", 125000 gives "12.5万" and 123456 gives "12.35万".
        if(num < 10000)
        {
            return ArithUtils.format4(2,num);
        }
        else
        {
            DecimalFormat df=new DecimalFormat("#.00");
            String numString=df.format(num / 10000);
            String[] strings=numString.split("\\.");
            if("00".equals(strings[1]))
            {
                return strings[0] + "万";
            }
            else if('0' == strings[1].charAt(1))
            {
                return strings[0] + "." + strings[1].charAt(0) + "万";
            }
            else
            {
                return numString + "万";
            }
        }
    }

    //判断文件类型是否为图片类型
    public static boolean isPicture(String fileName)
    {
        String format=parseFormat(fileName);
        // Compares the text after the last dot, ignoring case: "photo.JPG" and "a.tar.png" count
        // as pictures. A name with no dot counts only if the whole name is png, jpg or jpeg.
        return "png".equalsIgnoreCase(format) || "jpg".equalsIgnoreCase(format) || "jpeg".equalsIgnoreCase(format);
    }

    //解析文件类型
    private static String parseFormat(String str)
    {
        // With no dot, lastIndexOf gives -1 and the whole name is returned; the case is kept
        // as written, and null throws.
        int indexStart=str.lastIndexOf(".");
        return str.substring(indexStart + 1);
    }

    //将字符串指定区间替换为星号
    public static String replaceStrWithStar(String text, int start, int end)
    {
        // Puts exactly four stars in place of positions start to end-1, whatever the span's
        // length: ("13812345678", 3, 7) gives "138****5678", while a two-character span makes the
        // text two characters longer. Empty, null or too-short text comes back unchanged.
        if(!TextUtils.isEmpty(text)&&text.length()>=end)
        {
            String replaceStr="****";
            StringBuilder sb=new StringBuilder(text);
            sb.replace(start,end,replaceStr);
            return sb.toString();
        }
        return text;
    }

    //手机号码加密
    public static String replaceMobileWithStar(String text, int canPhoneNumber)
    {
        // A flag of 1 leaves the number as it is. Any other value masks it as
        // replaceStrWithStar(text, 3, 7) would.
        if(canPhoneNumber!=1)
        {
            int start=3;
            int end=7;
            if(!TextUtils.isEmpty(text)&&text.length()>=end)
            {
                String replaceStr="****";
                StringBuilder sb=new StringBuilder(text);
                sb.replace(start,end,replaceStr);
                return sb.toString();
            }
        }
        return text;
    }


    //数字转中文数字
    public static String read(int src)
    {
        // Pairs each digit, lowest first, with its position's unit, then collapses the zeros. For
        // example, 1010 builds "一千零百一十零", which the replacements reduce to "一千零一十". A leading "一十"
        // loses its first character, so 10 reads "十". Zero and negative input return an empty
        // string.
        String[] num=new String[]{"零","一","二","三","四","五","六","七","八","九"};
        String[] unit=new String[]{"","十","百","千","万","十","百","千","亿","十","百","千"};
        String dst="";
        int count=0;
        while(src>0)
        {
            dst=num[src % 10]+unit[count]+dst;
            src=src/10;
            count++;
        }
        dst=dst.startsWith("一十")?dst.substring(1):dst;
        return dst.replaceAll("零[千百十]","零").replaceAll("零+万","万").replaceAll("零+亿","亿").replaceAll("亿万","亿零").replaceAll("零+","零").replaceAll("零$","");
    }

    //设置产品标识
    public static String getStringProductMark(int productMark)
    {
        // Unknown codes fall back to the main-product label, and getIntProductMark falls back to 1
        // for unknown labels, so the two methods convert back and forth with 1 as the default on
        // both sides.
        if(productMark==1)
        {
            return "主商品";
        }
        else if(productMark==2)
        {
            return "赠品";
        }
        else if(productMark==3)
        {
            return "搭售";
        }
        return "主商品";
    }

    public static int getIntProductMark(String productMark)
    {
        if("主商品".equals(productMark))
        {
            return 1;
        }
        else if("赠品".equals(productMark))
        {
            return 2;
        }
        else if("搭售".equals(productMark))
        {
            return 3;
        }
        return 1;
    }

    public static void showDialogHint(Context context, String msg)
    {
        // Shows nothing unless the context is an Activity that isn't finishing. The single button
        // has no listener, so it only dismisses the dialog.
        if(context instanceof Activity && !((Activity)context).isFinishing())
        {
            AlertDialog.Builder builder =new AlertDialog.Builder(context);
            builder.setMessage(msg)
                    .setNegativeButton("确定", null)
                    .create()
                    .show();
        }
    }

    //获取屏幕真实的高像素
    public static int getRealScreenHeight(Context context)
    {
        // getRealMetrics covers the whole display, including the areas system bars use. The method
        // returns 0 when there is no window manager.
        WindowManager windowManager=((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
        int heightPixels=0;
        if(windowManager !=null)
        {
            DisplayMetrics outMetrics=new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(outMetrics);
            heightPixels=outMetrics.heightPixels;
        }
        return heightPixels;
    }

}
