/*
 * Builds one receipt as a queue of printer commands in an EscCommand and sends the bytes through a
 * BluetoothChatService. printOrderInfo appends the header, the item sections, the cash summary,
 * the member block and the after-sales notice to a single buffer. It then calls
 * printFooterAndSend, either directly or from a Glide callback once the company logo has loaded or
 * failed to load. printFooterAndSend adds the closing line and calls printInBackThread, which
 * converts the queued commands to bytes and writes them on a new thread. The buffer is shared with
 * the callback, so all receipt content must be queued before the send starts.
 */
package com.dalvetra.salesassistant.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import com.dalvetra.salesassistant.activity.BaseActivity;
import com.dalvetra.salesassistant.activity.BluetoothChatService;
import com.dalvetra.salesassistant.domain.ImeiInfo;
import com.dalvetra.salesassistant.domain.PrintOrder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * Holds no state; every member is static and works only on the EscCommand passed in or created per
 * call.
 */
public class PrintBillsUtils {

    /**
     * 打印票据
     */
    public static void printOrderInfo(final BaseActivity activity, final BluetoothChatService mChatService, final PrintOrder orderInfo)
            throws UnsupportedEncodingException {
        // 打印时间
        String printDate = FormatUtils.getYMDHMSFormat(new Date());
        // Declared final so the anonymous Glide target can capture it; the logo and the footer are
        // appended to this same buffer later.
        final EscCommand esc = new EscCommand();

        // Queued first, so every command that follows starts from the printer's initialized state.
        esc.addInitializePrinter();// 初始化打印机

        // 购物详情
        String companyAddress = null;
        // These stay null when the order has no head. The member block below still prints, and
        // Java string concatenation then writes the text null, for example 当前积分：null.
        String orderType = null;
        String currentPoints = null;
        String createrName = null;
        String companyLogo = null;
        String memberDate = null;
        // Reused as a scratch string for each block of text handed to addText.
        String outContent = "";
        if (orderInfo.getHead() != null) {
            PrintOrder.HeadBean headBean = orderInfo.getHead();

            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);// 居中
            // The third flag turns on bold for the title; the call after the title text clears it
            // again before the body.
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.ON, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);// 字体加粗
            outContent = headBean.getCompanyName() + "小票单\n\n";
            esc.addText(outContent);
            esc.addSelectPrintModes(EscCommand.FONT.FONTA, EscCommand.ENABLE.OFF,
                    EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF, EscCommand.ENABLE.OFF);// 字体加粗取消
            esc.addSelectJustification(EscCommand.JUSTIFICATION.LEFT);// 切换到左对齐
            // Each header line ends with its own newline, so the five lines go to the printer in a
            // single addText call.
            outContent = "单号：" + headBean.getBillId() + "\n";
            outContent += "打印时间：" + printDate + "\n";
            outContent += "会员：" + headBean.getName() + "\n";
            outContent += "电话：" + headBean.getMobilePhone() + "\n";
            outContent += "备注：" + headBean.getRemark() + "\n";
            esc.addText(outContent);
            companyAddress = headBean.getCompanyAddress();
            orderType = headBean.getOrderType();
            createrName = headBean.getCreaterName();
            currentPoints = headBean.getCurrentPoints();
            companyLogo = headBean.getCompanyLogo();
            memberDate = headBean.getMemberDate();
        }
        // The columns add up to the 32-character divider: a 16-character name, 2 spaces, a
        // 4-character quantity, 2 spaces and an 8-character amount.
        outContent = "--------------------------------\n";
        outContent += "      商品        数量      金额\n";
        outContent += "--------------------------------\n";
        esc.addText(outContent);

        // 商品列表
        PrintOrder.ProductDetailsBean productDetails = orderInfo.getProductDetails();
        // A section whose list is empty prints nothing, not even a blank line; the column header
        // above still prints.
        if (productDetails != null && productDetails.getAddDetails().size() > 0) {
            List<PrintOrder.ProductDetailsBean.AddDetailsBeanXX> addDetails = productDetails.getAddDetails();
            for (PrintOrder.ProductDetailsBean.AddDetailsBeanXX product : addDetails) {
                String productFullName = product.getProductFullName();
                String amounts = product.getAmounts();
                String qty = product.getQty();
                java.util.List<ImeiInfo> imeis = product.getImeis();
                // 按最大显示长度拆分商品名称
                String[] goodsNames = SubByteString.getSubedStrings(productFullName, 16);

                // With one piece or none, the full name is padded to the 16-column width.
                if (goodsNames == null || goodsNames.length <= 1) {
                    // 数量&金额，补齐空格
                    qty = PrintUtils.headAddSpace(qty, 4);
                    amounts = PrintUtils.headAddSpace(amounts, 8);
                    outContent = PrintUtils.nextAddSpace(productFullName, 16) + "  ";
                    outContent += (qty + "  " + amounts + "\n");
                } else {
                    qty = PrintUtils.headAddSpace(qty, 4);
                    amounts = PrintUtils.headAddSpace(amounts, 8);
                    outContent = PrintUtils.nextAddSpace(goodsNames[0], 16) + "  ";
                    outContent += (qty + "  " + amounts + "\n");

                    if (goodsNames.length > 1) {
                        for (int index = 1; index < goodsNames.length; index++) {
                            outContent += (goodsNames[index] + "\n");
                        }
                    }
                }

                esc.addText(outContent);
                // Only the first IMEI is printed, on its own line below the product, even when the
                // product carries several.
                if (imeis != null && imeis.size() > 0) {
                    String imei = imeis.get(0).getImei();
                    outContent = imei + "\n";
                    esc.addText(outContent);
                }
            }
        }

        // Uses the same row layout as the products section, but no IMEI line follows each row.
        PrintOrder.MbpackDetailsBean mbpackDetails = orderInfo.getMbpackDetails();
        if (mbpackDetails != null && mbpackDetails.getAddDetails().size() > 0) {
            List<PrintOrder.MbpackDetailsBean.AddDetailsBean> addDetails = mbpackDetails.getAddDetails();
            for (PrintOrder.MbpackDetailsBean.AddDetailsBean product : addDetails) {
                String productFullName = product.getProductFullName();

                String amounts = product.getAmounts();
                String qty = product.getQty();
                String[] goodsNames = SubByteString.getSubedStrings(productFullName, 16);

                if (goodsNames == null || goodsNames.length <= 1) {
                    // 数量&金额，补齐空格
                    qty = PrintUtils.headAddSpace(qty, 4);
                    amounts = PrintUtils.headAddSpace(amounts, 8);
                    outContent = PrintUtils.nextAddSpace(productFullName, 16) + "  ";
                    outContent += (qty + "  " + amounts + "\n");
                } else {
                    qty = PrintUtils.headAddSpace(qty, 4);
                    amounts = PrintUtils.headAddSpace(amounts, 8);
                    outContent = PrintUtils.nextAddSpace(goodsNames[0], 16) + "  ";
                    outContent += (qty + "  " + amounts + "\n");

                    if (goodsNames.length > 1) {
                        for (int index = 1; index < goodsNames.length; index++) {
                            outContent += (goodsNames[index] + "\n");
                        }
                    }
                }

                esc.addText(outContent);
            }
        }

        // 保险详情
        PrintOrder.AssuranceDetailsBean assuranceDetails = orderInfo.getAssuranceDetails();
        // Checking with != 0 is the same as > 0 for a list size.
        if (assuranceDetails != null && assuranceDetails.getAddDetails().size() != 0) {
            List<PrintOrder.AssuranceDetailsBean.AddDetailsBeanXXX> addDetails = assuranceDetails.getAddDetails();
            for (PrintOrder.AssuranceDetailsBean.AddDetailsBeanXXX product : addDetails) {
                String productFullName = product.getProductFullName();
                String amounts = product.getAmounts();
                String qty = product.getQty();

                String[] goodsNames = SubByteString.getSubedStrings(
                        productFullName, 16);

                if (goodsNames == null || goodsNames.length <= 1) {
                    // 数量&金额，补齐空格
                    qty = PrintUtils.headAddSpace(qty, 4);
                    amounts = PrintUtils.headAddSpace(amounts, 8);
                    outContent = PrintUtils.nextAddSpace(productFullName,
                            16) + "  ";
                    outContent += (qty + "  " + amounts + "\n");
                } else {
                    qty = PrintUtils.headAddSpace(qty, 4);
                    amounts = PrintUtils.headAddSpace(amounts, 8);
                    outContent = PrintUtils.nextAddSpace(goodsNames[0],
                            16) + "  ";
                    outContent += (qty + "  " + amounts + "\n");

                    if (goodsNames.length > 1) {
                        for (int index = 1; index < goodsNames.length; index++) {
                            outContent += (goodsNames[index] + "\n");
                        }
                    }
                }

                esc.addText(outContent);
            }
        }

        // 分期详情
        PrintOrder.StageDetailsBean stageDetails = orderInfo.getStageDetails();
        // Stage items print only their name, unpadded and without quantity or amount.
        // addPrintAndLineFeed ends the line because the name itself carries no newline.
        if (stageDetails != null && stageDetails.getAddDetails().size() > 0) {
            List<PrintOrder.StageDetailsBean.AddDetailsBeanX> addDetails = stageDetails.getAddDetails();
            for (PrintOrder.StageDetailsBean.AddDetailsBeanX product : addDetails) {
                String productFullName = product.getProductFullName();
                esc.addText(productFullName);
                esc.addPrintAndLineFeed();
            }
        }

        // This closing divider prints even when every item section above was skipped.
        outContent = "--------------------------------\n";
        esc.addText(outContent);
        // 实收款项
        PrintOrder.CashDetailsBean cashDetails = orderInfo.getCashDetails();
        if (cashDetails != null && cashDetails.getAddDetails().size() > 0) {
            List<PrintOrder.CashDetailsBean.CashDetailsBeanXXX> addDetails = cashDetails.getAddDetails();
            // The total starts as the string 0.00, and each method's amount is folded in through
            // ArithUtils.add2. The StringBuilder collects one entry per method, for example
            // A:￥100.00;B:￥50.50;.
            String totalCashAmounts = "0.00";
            StringBuilder sb = new StringBuilder();
            for (PrintOrder.CashDetailsBean.CashDetailsBeanXXX paymentMethod : addDetails) {
                String cashName = paymentMethod.getCashName();
                String amounts = paymentMethod.getAmounts();
                sb.append(cashName).append(":￥").append(amounts).append(";");
                totalCashAmounts = ArithUtils.add2(totalCashAmounts, amounts);
            }
            outContent = "收银合计：￥" + totalCashAmounts + "\n";
            outContent += sb.toString() + "\n";
            // The cashier name comes from the head and prints as null when the order has no head.
            outContent += "收银员：" + createrName + "\n\n";
            esc.addText(outContent);
        }

        // 会员
        outContent = "会员注册日期：" + memberDate + "\n";
        outContent += "当前积分：" + currentPoints + "\n";
        outContent += "订单类型：" + orderType + "\n";
        outContent += "门店地址：" + companyAddress + "\n\n";
        esc.addText(outContent);
        // 售后声明
        outContent = "尊敬的用户:\n设备激活后无质量问题不支持7天无理由退换货，请您确认需求后再激活使用；" +
                "符合三包范围退换的设备，须退还全套包装，请您留意保管。";
        // Two blank lines separate the notice from the logo or the footer that follows.
        outContent += "\n\n";
        esc.addText(outContent);

        // With a logo, the footer and the send happen only inside the Glide callback, so nothing
        // is printed until the image load finishes. If loading fails, onLoadFailed logs and sends
        // the receipt without the logo.
        if (!TextUtils.isEmpty(companyLogo)) {
            // Centering is set before the asynchronous load starts. Nothing resets it afterwards,
            // so the logo and the footer text both print centered, and so does the footer when the
            // load fails.
            esc.addSelectJustification(EscCommand.JUSTIFICATION.CENTER);// 居中打印
            // 采用异步加载图片
            Glide.with(activity)
                    .load(companyLogo)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource,
                                                    GlideAnimation<? super Bitmap> glideAnimation) {
                            // The bitmap is converted to grayscale before it is queued as a raster
                            // image.
                            Bitmap b = PrintUtils.toGrayScale(resource);
                            esc.addRastBitImage(b, 200, 0);
                            esc.addPrintAndLineFeed();
                            // This is the send for a loaded logo; it runs once the bitmap is
                            // queued so the bitmap comes before the footer.
                            printFooterAndSend(mChatService, esc);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            // The receipt is still sent after a failed load, just without the
                            // logo.
                            super.onLoadFailed(e, errorDrawable);
                            Log.i("info", "图片加载失败.......................");
                            printFooterAndSend(mChatService, esc);
                        }
                    });
        } else {
            // Without a logo the send starts right away, but the write itself still runs on a
            // background thread.
            printFooterAndSend(mChatService, esc);
        }
    }

    // 打印结尾并发送
    private static void printFooterAndSend(BluetoothChatService mChatService, EscCommand esc) {
        // The trailing blank lines push the printed text past the tear-off point.
        esc.addText("**** 谢谢惠顾，欢迎下次光临 **** \n\n\n\n");
        esc.addPrintAndLineFeed();
        // Called exactly once per receipt on each path, which keeps the footer last in the buffer.
        printInBackThread(mChatService, esc);
    }

    // 在子线程中执行打印
    public static void printInBackThread(final BluetoothChatService mChatService,
                                         final EscCommand esc) {
        // A new thread is started for each print, so printOrderInfo returns before any bytes reach
        // the printer.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads the buffer at send time, so it includes everything appended before this
                // thread runs.
                Vector<Byte> byteVector = esc.getCommand();
                // The Vector<Byte> is flattened into a byte[] because the write call takes a byte
                // array.
                byte[] bytes = PrintUtils.convertVectorByteToBytes(byteVector);
                mChatService.write(bytes);
            }
        }).start();
    }
}
