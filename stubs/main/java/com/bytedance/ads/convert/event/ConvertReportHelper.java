/*
 * STAND-IN for the ad platform's conversion SDK (com.bytedance.ads.convert). It sends nothing:
 * each purchase event is only logged under the tag "ConvertReportHelper".
 */
package com.bytedance.ads.convert.event;

import android.util.Log;

public class ConvertReportHelper {

    public static void onEventPurchase(String contentType, String contentName, String contentId, int contentNumber,
                                       String paymentChannel, String currency, boolean isSuccess, int currencyAmount) {
        Log.i("ConvertReportHelper", "purchase " + contentType + " " + contentName + " " + contentId + " x" + contentNumber
                + " via " + paymentChannel + " " + currency + currencyAmount + " success=" + isSuccess);
    }
}
