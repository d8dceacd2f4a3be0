/*
 * Decimal arithmetic and formatting helpers for amounts and quantities, built on BigDecimal so
 * that text inputs are never rounded through double. Text arguments go through toDecimal, and
 * double arguments go through BigDecimal.valueOf, which uses the double's shortest decimal text.
 * Most string results come from toPlainString and so never use exponent notation; format3 and
 * format5 use DecimalFormat instead.
 */
package com.dalvetra.salesassistant.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.regex.Pattern;

/**
 * 功能：金额、数量的精确运算与格式化（BigDecimal）
 * String forms treat null or empty text as 0. Rounding is half up everywhere.
 */
public class ArithUtils
{
    //默认除法运算精度
    private static final int DEF_DIV_SCALE = 10;
    //价格格式：整数或最多两位小数，可带负号
    private static final Pattern PRICE_PATTERN = Pattern.compile("^-?\\d+(\\.\\d{1,2})?$");

    /**
     * Trims before parsing; non-numeric text such as "12a" throws NumberFormatException, which
     * only formatStringToDouble catches.
     */
    private static BigDecimal toDecimal(String value)
    {
        if (value == null || value.trim().length() == 0)
        {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.trim());
    }

    //加法，如 add2("10.00","5.5") = "15.50"
    public static String add2(String v1, String v2)
    {
        return toDecimal(v1).add(toDecimal(v2)).toPlainString();
    }

    //加法（double）
    public static double add3(double v1, double v2)
    {
        // valueOf keeps the decimal form, so add3(0.1, 0.2) returns 0.3 rather than
        // 0.30000000000000004.
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    //减法，整数相减结果仍是整数，如 sub("500","600") = "-100"
    public static String sub(String v1, String v2)
    {
        return toDecimal(v1).subtract(toDecimal(v2)).toPlainString();
    }

    //减法，保留两位小数，如 sub2("100.00","50.5") = "49.50"
    public static String sub2(String v1, String v2)
    {
        return toDecimal(v1).subtract(toDecimal(v2)).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    //减法（double）
    public static double sub3(double v1, double v2)
    {
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    //乘法，保留scale位小数
    public static String mul2(String v1, String v2, int scale)
    {
        // setScale both pads and rounds, e.g. mul2("1.005", "1", 2) gives "1.01" and mul2("2",
        // "1", 3) gives "2.000".
        return toDecimal(v1).multiply(toDecimal(v2)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    public static String mul2(double v1, String v2, int scale)
    {
        // The double is converted with valueOf first, so 0.1 multiplies as exactly 0.1.
        return BigDecimal.valueOf(v1).multiply(toDecimal(v2)).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    //乘法（单价×数量），保留两位小数，如 mul5("12.50","3") = "37.50"
    public static String mul5(String v1, String v2)
    {
        return mul2(v1, v2, 2);
    }

    //除法，精确到小数点后10位，去掉末尾的0，如 div("15","100") = "0.15"
    public static String div(String v1, String v2)
    {
        // A zero divisor throws ArithmeticException; the quotient is rounded to 10 places first,
        // e.g. 1 / 3 gives 0.3333333333.
        BigDecimal result = toDecimal(v1).divide(toDecimal(v2), DEF_DIV_SCALE, RoundingMode.HALF_UP);
        if (result.signum() == 0)
        {
            return "0";
        }
        // e.g. 10 / 4 gives 2.5000000000, which strips to "2.5"; 1000 / 4 strips to 2.5E+2, which
        // toPlainString prints as "250".
        return result.stripTrailingZeros().toPlainString();
    }

    //除法，保留scale位小数
    public static String div(String v1, String v2, int scale)
    {
        // Unlike the two-argument div, this keeps trailing zeros, e.g. div("1", "4", 3) gives
        // "0.250".
        return toDecimal(v1).divide(toDecimal(v2), scale, RoundingMode.HALF_UP).toPlainString();
    }

    //格式化为两位小数，空值为0.00
    public static String format(String value)
    {
        return toDecimal(value).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 格式化数字文本，空值变成0。digits 为保留的小数位数；0 表示保留原有的小数位，不取舍，
     * 如 format(0, "20.5") = "20.5"，format(0, "") = "0"，format(2, "3.456") = "3.46"。
     */
    public static String format(int digits, String value)
    {
        BigDecimal decimal = toDecimal(value);
        // Only a positive digits value rounds, so a negative one behaves like 0 and keeps the
        // text's own scale.
        if (digits > 0)
        {
            decimal = decimal.setScale(digits, RoundingMode.HALF_UP);
        }
        return decimal.toPlainString();
    }

    //按给定的格式格式化，如 format3("0.00", "35") = "35.00"
    public static String format3(String pattern, String value)
    {
        // The pattern uses DecimalFormat syntax and the default locale's symbols; HALF_UP replaces
        // DecimalFormat's default HALF_EVEN, so "0.00" on "2.345" gives "2.35".
        DecimalFormat df = new DecimalFormat(pattern);
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(toDecimal(value));
    }

    //保留scale位小数，如 format4(2, 3.5) = "3.50"，format4(0, 12.6) = "13"
    public static String format4(int scale, double value)
    {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).toPlainString();
    }

    //保留scale位小数并按千分位分组，如 format5(2, 12345.6) = "12,345.60"
    public static String format5(int scale, double value)
    {
        // Builds e.g. "#,##0.000" for scale 3, while a scale of 0 or less gives "#,##0" and prints
        // whole numbers only.
        StringBuilder pattern = new StringBuilder("#,##0");
        if (scale > 0)
        {
            pattern.append('.');
            for (int i = 0; i < scale; i++)
            {
                pattern.append('0');
            }
        }
        DecimalFormat df = new DecimalFormat(pattern.toString());
        df.setRoundingMode(RoundingMode.HALF_UP);
        return df.format(BigDecimal.valueOf(value));
    }

    //金额显示：千分位、两位小数，如 1234567.8 = "1,234,567.80"
    public static String formatDoubleToString(double value)
    {
        return format5(2, value);
    }

    //文本转double，空值或格式不对为0
    public static double formatStringToDouble(String value)
    {
        try
        {
            // Only the NumberFormatException from toDecimal is caught, e.g. "abc" gives 0 and "
            // 7.5 " gives 7.5 after trimming.
            return toDecimal(value).doubleValue();
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    //比率转百分数，如 0.8567 = "85.67%"
    public static String formatStringToPercent(double rate)
    {
        // e.g. 0.12345 becomes 12.345 and rounds half up to "12.35%".
        return BigDecimal.valueOf(rate).multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";
    }

    //价格格式是否正确：整数或最多两位小数
    public static boolean isPriceFormatCorrect(String price)
    {
        // Null fails, and so do a leading plus sign, surrounding spaces, "5." and ".5", because
        // digits must appear on both sides of the point.
        return price != null && PRICE_PATTERN.matcher(price).matches();
    }

    //最多保留三位小数，去掉末尾的0和小数点，如 3.0 = "3"，2.50 = "2.5"
    public static String subZeroAndDot3(double value)
    {
        // Rounds half up to three places first, e.g. 1.23456 gives "1.235"; 0.0004 rounds to zero
        // and returns "0".
        BigDecimal decimal = BigDecimal.valueOf(value).setScale(3, RoundingMode.HALF_UP);
        if (decimal.signum() == 0)
        {
            return "0";
        }
        return decimal.stripTrailingZeros().toPlainString();
    }
}
