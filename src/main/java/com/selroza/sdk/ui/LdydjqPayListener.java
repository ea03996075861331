/*
 * Serves as the confirm dialog's callback for the ldydjq pay type. On OK it sets payType and a new
 * orderId on orderInfo, then submits the order through chargeLDYDJQ in a background task. On code
 * 1 it refreshes user info and notifies paymentListener. It then sends a purchase conversion
 * event, but only when the activity's dyEscalation flag is set and the channel is DouYin, and
 * finishes the activity. On other codes it reports an error and defers to dealRealName. Cancel
 * only dismisses the progress dialog.
 */
package com.selroza.sdk.ui;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.GetDataImpl;
import com.selroza.sdk.util.BigDecimalUtil;

import android.os.AsyncTask;

import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.Logger;
import com.bytedance.ads.convert.event.ConvertReportHelper;

class LdydjqPayListener implements DialogUtil.ICallBack {

    /**
     * Orders are read from and written to this activity's orderInfo; the activity is also what
     * gets finished on success.
     */
    final ChargeActivity activity;

    LdydjqPayListener(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        try {
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOkClick() {
        // payType has to be set before getOutTradeNo, which takes it. Each tap on pay makes a new
        // order ID.
        activity.orderInfo.payType = "ldydjq";
        // getOutTradeNo takes payType, so the order ID tracks the type just set.
        activity.orderInfo.orderId = activity.getOutTradeNo(activity.orderInfo.payType);
        // Runs the request off the UI thread; onPostExecute below runs back on the UI thread.
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... voids) {
                // Both prices go through BigDecimalUtil.multiply with a factor of 1.0, where the ptb
                // path uses 10.0.
                return GetDataImpl.getInstance(activity).chargeLDYDJQ(activity.orderInfo.payType, BigDecimalUtil.multiply(activity.orderInfo.realPrice, 1.0), WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername, activity.orderInfo.roleId, activity.orderInfo.serverId, activity.discount, BigDecimalUtil.multiply(activity.orderInfo.originalPrice, 1.0), WancmsSDKAppService.gameid, activity.orderInfo.orderId, AppUtil.getUniqueId(activity.mContext), WancmsSDKAppService.appid, WancmsSDKAppService.agentid, activity.orderInfo.productName, activity.orderInfo.productDesc, activity.orderInfo.cpOderId, activity.orderInfo.attach, activity.cid,activity.orderInfo.deductionFlb, false, activity.orderInfo.sign);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                try {
                    activity.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only code 1 counts as success.
                if (result.code == 1) {
                    // getUserInfo runs before the listener's paymentSuccess.
                    activity.getUserInfo();
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = activity.orderInfo.realPrice;
                    paymentCallbackInfo.msg = "购买成功";
                    paymentCallbackInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
                    ChargeActivity.paymentListener.paymentSuccess(paymentCallbackInfo);
                    // Both conditions are checked at delivery time, after paymentSuccess has
                    // already been called.
                    if (activity.dyEscalation && AppUtil.mChannelType == AppUtil.ChannelType.DouYin) {
                        Logger.msg(activity.orderInfo.toString());
                        // The int cast drops any fractional part of realPrice: for example, 6.99
                        // is reported as 6.
                        ConvertReportHelper.onEventPurchase("prop", activity.orderInfo.productName, activity.orderInfo.orderId, 1, activity.orderInfo.payType, "¥", true, (int)activity.orderInfo.realPrice);
                    }
                    // Finish comes last, so the activity is still alive for the calls before it.
                    activity.finish();
                } else {
                    // The listener always gets code -1; only dealRealName sees the server's code.
                    ChargeActivity.paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg, activity.orderInfo.realPrice));
                    // The server's code and msg pass through unchanged here.
                    activity.dealRealName(result.code, result.msg);
                }
            }
        }.execute();
    }
}
