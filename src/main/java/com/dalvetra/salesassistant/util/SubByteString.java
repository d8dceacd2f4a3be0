/*
 * Splits text into segments that fit a printer width, measuring each character with
 * PrintUtils.getWidth.
 */
package com.dalvetra.salesassistant.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能：按打印列宽拆分文字
 */
public class SubByteString
{
    /**
     * 把文字拆成每段最多 byteWidth 列（GBK 字节，汉字占两列）的若干段，汉字不会被拆开；
     * 文字为 null 时返回 null。
     */
    public static String[] getSubedStrings(String text, int byteWidth)
    {
        if (text == null)
        {
            return null;
        }
        List<String> parts = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        int width = 0;
        for (int i = 0; i < text.length(); )
        {
            // Walks the text by code point, so a surrogate pair is never split into halves.
            int codePoint = text.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            int chWidth = PrintUtils.getWidth(ch);
            // "ab中c" with byteWidth 3 gives "ab" and "中c". The length check lets a character wider
            // than byteWidth sit alone in its own segment instead of producing an empty one.
            if (width + chWidth > byteWidth && current.length() > 0)
            {
                parts.add(current.toString());
                current.setLength(0);
                width = 0;
            }
            current.append(ch);
            width += chWidth;
            i += Character.charCount(codePoint);
        }
        // Empty text yields one empty segment, never an empty array.
        if (current.length() > 0 || parts.isEmpty())
        {
            parts.add(current.toString());
        }
        return parts.toArray(new String[0]);
    }
}
