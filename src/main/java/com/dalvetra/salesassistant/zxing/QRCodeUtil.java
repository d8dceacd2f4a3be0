/*
 * Renders text as a QR code with ZXing and saves it as a JPEG at a given path. createQRImage
 * encodes the text, turns the bit matrix into black and white pixels, optionally passes the bitmap
 * to addLogo for a centred logo, and then writes the file. Encoding and file errors are printed
 * and reported as false rather than thrown.
 */
package com.dalvetra.salesassistant.zxing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成工具
 */
public class QRCodeUtil {

    /**
     * 生成二维码图片并保存到文件（在子线程调用）
     *
     * @param content  二维码内容
     * @param width    图片宽度
     * @param height   图片高度
     * @param logo     中间的小图标，不需要时传 null
     * @param filePath 保存路径
     * @return 生成并保存成功返回 true
     */
    public static boolean createQRImage(String content, int width, int height, Bitmap logo, String filePath) {
        // Empty content or a non-positive size returns false before any encoding or file work.
        if (content == null || content.length() == 0 || width <= 0 || height <= 0) {
            return false;
        }
        FileOutputStream out = null;
        try {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A logo covers the middle of the code, so the highest error correction is used then.
            hints.put(EncodeHintType.ERROR_CORRECTION, logo != null ? ErrorCorrectionLevel.H : ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // One int per pixel in row-major order: with a width of 300, pixel (2, 1) lands at 1 *
            // 300 + 2 = 302, the layout setPixels reads with stride width.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (logo != null) {
                bitmap = addLogo(bitmap, logo);
            }

            // A path that cannot be opened throws an IOException here and ends in false.
            out = new FileOutputStream(filePath);
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (WriterException | IOException e) {
            e.printStackTrace();
        } finally {
            // out is still null when the failure came before the file was opened, so there is
            // nothing to close.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * 在二维码中间画上图标，图标宽度为二维码宽度的 1/5
     */
    private static Bitmap addLogo(Bitmap src, Bitmap logo) {
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        // A zero-sized logo would divide by zero in the scale below, so the code is returned
        // unchanged.
        if (logoWidth == 0 || logoHeight == 0) {
            return src;
        }
        // Makes the logo's width one fifth of the code's: a 500-px code and a 200-px logo give 500
        // / 5 / 200 = 0.5, so the logo is drawn 100 px wide, with its height scaled by the same
        // factor.
        float scale = srcWidth / 5f / logoWidth;
        Bitmap result = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);
        // Scaling about the centre keeps a centred rectangle centred, so the next line can place
        // the logo at its natural size around the middle.
        canvas.scale(scale, scale, srcWidth / 2f, srcHeight / 2f);
        canvas.drawBitmap(logo, (srcWidth - logoWidth) / 2f, (srcHeight - logoHeight) / 2f, null);
        return result;
    }
}
