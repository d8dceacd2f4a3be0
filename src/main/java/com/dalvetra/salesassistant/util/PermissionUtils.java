/*
 * Thin wrappers over the support library's runtime-permission calls: the check methods report
 * whether permissions are already granted, and requestPermissions starts the system prompt.
 */
package com.dalvetra.salesassistant.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * 功能：运行时权限工具类
 */
public class PermissionUtils
{
    //是否已有相机权限（扫一扫）
    public static boolean checkOpenCameraPermission(Activity activity)
    {
        return isGranted(activity, Manifest.permission.CAMERA);
    }

    //是否已有拍照和存储权限（选择照片）
    public static boolean checkSelectPhotoPermission(Activity activity)
    {
        // Both permissions must be granted, and && skips the storage check once the camera is
        // denied.
        return isGranted(activity, Manifest.permission.CAMERA)
                && isGranted(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    //申请权限，结果回到 activity 的 onRequestPermissionsResult
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        // Returns at once without waiting for the user's answer.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static boolean isGranted(Activity activity, String permission)
    {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
