/*
 * Passes a photo Uri straight to FileUtils.getPath and returns its result unchanged.
 */
package com.dalvetra.salesassistant.util;

import android.content.Context;
import android.net.Uri;

/**
 * 功能：照片工具类
 */
public class PhotoUtils
{
    //照片 Uri（相册选择或拍照）转文件路径，规则同 FileUtils.getPath
    public static String getPath(Context context, Uri uri)
    {
        return FileUtils.getPath(context, uri);
    }
}
