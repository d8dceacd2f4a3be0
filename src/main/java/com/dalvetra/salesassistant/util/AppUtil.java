/*
 * Reads the app's own version code from the package manager, returning 0 when the package cannot
 * be found.
 */
package com.dalvetra.salesassistant.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 功能：应用信息工具类
 */
public class AppUtil
{
    //当前应用的版本号，取不到时为0
    public static long getAppVersionCode(Context context)
    {
        try
        {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Android P and later expose the full long code through getLongVersionCode; older
            // releases only have the int versionCode field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                return info.getLongVersionCode();
            }
            return info.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return 0;
        }
    }
}
