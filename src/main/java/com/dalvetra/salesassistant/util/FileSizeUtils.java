/*
 * Measures a file, or a directory by recursing through every nested file, and converts the byte
 * total into the requested unit, rounded half up to two places.
 */
package com.dalvetra.salesassistant.util;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 功能：文件大小工具类
 */
public class FileSizeUtils
{
    /**
     * 文件或文件夹（含其中全部文件）的大小，sizeType：1 = B，2 = KB，3 = MB，4 = GB，
     * 保留两位小数。
     */
    public static double getFileOrFilesSize(String filePath, int sizeType)
    {
        long size = getSize(new File(filePath));
        double unit;
        // Any sizeType other than 2, 3 or 4 falls back to bytes; e.g. 1536 bytes with sizeType 2
        // gives 1.5.
        switch (sizeType)
        {
            case 2:
                unit = 1024d;
                break;
            case 3:
                unit = 1024d * 1024;
                break;
            case 4:
                unit = 1024d * 1024 * 1024;
                break;
            default:
                unit = 1d;
                break;
        }
        return BigDecimal.valueOf(size / unit).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static long getSize(File file)
    {
        if (file.isDirectory())
        {
            long size = 0;
            // listFiles returns null when a directory cannot be listed, and such a directory then
            // adds 0.
            File[] children = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    size += getSize(child);
                }
            }
            return size;
        }
        // File.length returns 0 for a path that does not exist.
        return file.length();
    }
}
