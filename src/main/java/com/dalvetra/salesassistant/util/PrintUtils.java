/*
 * Layout helpers for receipt printing. Text width is counted in GBK bytes so padding lines up with
 * printer columns, and there are converters for command bytes and for grayscale images.
 */
package com.dalvetra.salesassistant.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * 功能：小票打印排版工具类
 * Widths count printer columns: a GBK byte is one column, so a Chinese character takes two.
 */
public class PrintUtils
{
    private static final Charset GBK = Charset.forName("GBK");

    //文字占的列数
    static int getWidth(String text)
    {
        // "单价" gives 4 and "A1" gives 2.
        return text == null ? 0 : text.getBytes(GBK).length;
    }

    private static String spaces(int count)
    {
        // A count of zero or less yields an empty string, which is how text that is already too
        // wide stays unpadded.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++)
        {
            sb.append(' ');
        }
        return sb.toString();
    }

    //前面补空格到 width 列（右对齐），已超出时原样返回
    public static String headAddSpace(String text, int width)
    {
        String value = text == null ? "" : text;
        // "12.5" at width 8 gets four leading spaces: "    12.5".
        return spaces(width - getWidth(value)) + value;
    }

    //后面补空格到 width 列（左对齐），已超出时原样返回
    public static String nextAddSpace(String text, int width)
    {
        String value = text == null ? "" : text;
        return value + spaces(width - getWidth(value));
    }

    //指令 Vector 转 byte 数组
    public static byte[] convertVectorByteToBytes(Vector<Byte> data)
    {
        // Copies the elements in order, and a null element throws when it is unboxed.
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = data.get(i);
        }
        return bytes;
    }

    //图片转灰度
    public static Bitmap toGrayScale(Bitmap source)
    {
        // Draws into a new ARGB_8888 bitmap of the same size. The source is left unchanged, and
        // the saturation matrix removes colour while keeping alpha.
        Bitmap gray = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(source, 0, 0, paint);
        return gray;
    }
}
