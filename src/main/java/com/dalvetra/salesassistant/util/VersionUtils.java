/*
 * Looks up the installed package under the app's own name and returns its versionName.
 */
package com.dalvetra.salesassistant.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 功能：版本信息工具类
 */
public class VersionUtils
{
    //当前应用的版本名，取不到时为空串
    public static String getVersionName(Context context)
    {
        try
        {
            // Flags 0 suffice, because versionName is part of the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return "";
        }
    }
}
