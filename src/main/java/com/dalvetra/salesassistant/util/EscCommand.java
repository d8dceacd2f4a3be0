/*
 * Builds a byte stream of ESC/POS receipt printer commands in one buffer that only grows. Text
 * becomes GBK bytes, print modes become a single ESC ! bit mask, and images become a GS v 0 raster
 * whose pixels are set to black or white by a gray threshold. getCommand returns the buffer object
 * itself, so add calls made after it still change what the caller holds.
 */
package com.dalvetra.salesassistant.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.Charset;
import java.util.Vector;

/**
 * 功能：ESC/POS 打印指令（小票打印机）
 * Each add call appends its command bytes; getCommand() returns them all in order for the
 * Bluetooth write. Text is encoded in GBK.
 */
public class EscCommand
{
    public enum ENABLE
    {
        OFF, ON
    }

    public enum JUSTIFICATION
    {
        LEFT(0), CENTER(1);

        /**
         * Sent as the n byte of ESC a: 0 for left, 1 for center.
         */
        private final int value;

        JUSTIFICATION(int value)
        {
            this.value = value;
        }
    }

    public enum FONT
    {
        FONTA
    }

    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final byte LF = 0x0A;

    /**
     * No method in this class removes bytes, so an instance that is reused sends its earlier
     * commands again.
     */
    private final Vector<Byte> command = new Vector<>();

    private void add(byte... bytes)
    {
        for (byte b : bytes)
        {
            command.add(b);
        }
    }

    //初始化打印机（ESC @），清除之前的打印模式
    public void addInitializePrinter()
    {
        add(ESC, (byte) '@');
    }

    //对齐方式（ESC a n）
    public void addSelectJustification(JUSTIFICATION justification)
    {
        add(ESC, (byte) 'a', (byte) justification.value);
    }

    /**
     * 打印模式（ESC ! n）：字体，倍宽，加粗，倍高，下划线。
     */
    public void addSelectPrintModes(FONT font, ENABLE doubleWidth, ENABLE emphasized,
                                    ENABLE doubleHeight, ENABLE underline)
    {
        // e.g. bold plus underline gives 0x08 | 0x80 = 0x88.
        int mode = 0;// FONTA is bit 0 cleared
        if (emphasized == ENABLE.ON)
        {
            mode |= 0x08;
        }
        if (doubleHeight == ENABLE.ON)
        {
            mode |= 0x10;
        }
        if (doubleWidth == ENABLE.ON)
        {
            mode |= 0x20;
        }
        if (underline == ENABLE.ON)
        {
            mode |= 0x80;
        }
        add(ESC, (byte) '!', (byte) mode);
    }

    //文字（GBK编码）
    public void addText(String text)
    {
        add(text.getBytes(Charset.forName("GBK")));
    }

    //打印并换行
    public void addPrintAndLineFeed()
    {
        add(LF);
    }

    /**
     * 光栅位图（GS v 0 m xL xH yL yH d1...dk）：位图缩放到 width 点宽（补齐到8的倍数），
     * 深色点打印，透明和浅色点留白；nMode 为 m（0 正常，1 倍宽，2 倍高，3 四倍）。
     */
    public void addRastBitImage(Bitmap bitmap, int width, int nMode)
    {
        if (bitmap == null)
        {
            return;
        }
        // Rounds the width up to whole bytes, e.g. 380 gives 384 dots, or 48 bytes per row; the
        // height keeps the aspect ratio, so a 200x100 source at width 384 gives 192 rows.
        int w = (width + 7) / 8 * 8;
        int h = bitmap.getHeight() * w / bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int bytesPerRow = w / 8;
        // xL/xH and yL/yH are the low and high bytes of bytes per row and row count, e.g. 300 rows
        // give 44 and 1.
        add(GS, (byte) 'v', (byte) '0', (byte) nMode,
                (byte) (bytesPerRow % 256), (byte) (bytesPerRow / 256),
                (byte) (h % 256), (byte) (h / 256));
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < bytesPerRow; x++)
            {
                int b = 0;
                for (int bit = 0; bit < 8; bit++)
                {
                    int pixel = scaled.getPixel(x * 8 + bit, y);
                    // Weights of 30, 59 and 11 percent for red, green and blue give the gray
                    // level; a dot prints only when alpha is over 127 and gray is below 128.
                    int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    if (Color.alpha(pixel) > 127 && gray < 128)
                    {
                        // The leftmost pixel of each group of eight goes into the high bit.
                        b |= 0x80 >> bit;
                    }
                }
                add((byte) b);
            }
        }
    }

    //全部指令
    public Vector<Byte> getCommand()
    {
        return command;
    }
}
