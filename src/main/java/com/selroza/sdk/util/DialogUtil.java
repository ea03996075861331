/*
 * Builds the payment confirm texts and shows them in a plain AlertDialog. popDjqDialog and
 * popLdyDjqDialog only format the pay line, then pass every figure to popPayDialog. popPayDialog
 * writes the order amount, coupon, 福利币, an optional discount and the pay line, and opens the
 * dialog through popupWarmPromptDialog. The ICallBack hears only the two buttons; a back-press
 * dismissal, when cancelable, calls neither method.
 */
package com.selroza.sdk.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * The charge screen's confirm and notice dialogs.
 */
public class DialogUtil {

    public interface ICallBack {
        void onOkClick();

        void onCancel();
    }

    /**
     * Confirms a platform coin payment (10 coins a yuan) or, with isDjq, a voucher payment of the
     * undiscounted amount.
     */
    public static void popDjqDialog(Context context, boolean isDjq, boolean cancelable, double originalPrice,
                                    double price, double couponMoney, double deductionFlb, double discount,
                                    ICallBack callBack) {
        // Platform coins are the price times 10, so a price of 6.5 shows as 65.0 平台币; vouchers
        // show the price unchanged.
        String amount = isDjq ? price + " 代金券" : BigDecimalUtil.multiply(price, 10) + " 平台币";
        popPayDialog(context, isDjq, cancelable, amount, originalPrice, couponMoney, deductionFlb, discount, callBack);
    }

    /**
     * Confirms a 畅玩币 payment, one coin a yuan.
     */
    public static void popLdyDjqDialog(Context context, boolean isDjq, boolean cancelable, double originalPrice,
                                       double price, double couponMoney, double deductionFlb, double discount,
                                       ICallBack callBack) {
        // The price is used as the coin count directly, with no conversion.
        popPayDialog(context, isDjq, cancelable, price + " 畅玩币", originalPrice, couponMoney, deductionFlb, discount, callBack);
    }

    private static void popPayDialog(Context context, boolean isDjq, boolean cancelable, String amount,
                                     double originalPrice, double couponMoney, double deductionFlb,
                                     double discount, ICallBack callBack) {
        StringBuilder message = new StringBuilder()
                .append("订单金额：￥").append(originalPrice)
                .append("\n优惠券：-￥").append(couponMoney)
                .append("\n福利币：-￥").append(deductionFlb);
        // A voucher pays the undiscounted amount, so no discount is shown for it.
        if (!isDjq && discount < 1) {
            // Shows the discount in 折, so 0.85 becomes 8.5折; a discount of 1 or more adds no line.
            message.append("\n折扣：").append(BigDecimalUtil.multiply(discount, 10)).append("折");
        }
        message.append("\n支付：").append(amount);
        // Always asks for a cancel button; cancelable only controls whether the back key can close
        // the dialog.
        popupWarmPromptDialog(context, cancelable, true, "确认支付", message.toString(), "确认支付", "取消", callBack);
    }

    public static void popupWarmPromptDialog(Context context, boolean cancelable, boolean showCancel, String title,
                                             String content, String okText, String cancelText,
                                             final ICallBack callBack) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(cancelable)
                .setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callBack.onOkClick();
                    }
                });
        // Without showCancel the dialog has only the positive button, so onCancel is never called
        // from it.
        if (showCancel) {
            builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callBack.onCancel();
                }
            });
        }
        builder.show();
    }
}
