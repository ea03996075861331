package com.selroza.sdk.ui;

import aiqu.config.GlobalConfig;
import aiqu.common.OrderDataClient;
import aiqu.common.PriceUtil;

import android.os.AsyncTask;

import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil2;
import com.selroza.sdk.util.DialogUtil;
import com.selroza.sdk.util.Logger;
import com.bytedance.ads.convert.event.ConvertReportHelper;

/**
 * Dialog callback for the "ldydjq" pay type. The flow matches the ptb listener except for the
 * order call and the price factor.
 */
class LdydjqPayListener implements DialogUtil.ChargeDialogCallback {

    final ChargeActivity activity;

    LdydjqPayListener(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        // Cancelling only closes the dialog. A failure while dismissing is printed, not thrown.
        try {
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPay() {
        // payType has to be set before createOrderId, which takes it. Each tap on pay makes a new
        // order ID.
        ChargeActivity.getOrderInfo(activity).payType = "ldydjq";
        ChargeActivity.getOrderInfo(activity).orderId = ChargeActivity.createOrderId(activity,ChargeActivity.getOrderInfo(activity).payType);
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... voids) {
                // Both prices go through PriceUtil.multiply with a factor of 1.0, where the ptb
                // path uses 10.0.
                return OrderDataClient.getInstance(activity).createLdydjqOrder(ChargeActivity.getOrderInfo(activity).payType, PriceUtil.multiply(ChargeActivity.getOrderInfo(activity).realPrice, 1.0), GlobalConfig.userInfo.username, GlobalConfig.userInfo.subUsername, ChargeActivity.getOrderInfo(activity).roleId, ChargeActivity.getOrderInfo(activity).serverId, ChargeActivity.getDiscountAmount(activity), PriceUtil.multiply(ChargeActivity.getOrderInfo(activity).originalPrice, 1.0), GlobalConfig.gameId, ChargeActivity.getOrderInfo(activity).orderId, AppUtil2.getDeviceId(activity.mContext), GlobalConfig.channelId, GlobalConfig.agentId, ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).productDesc, ChargeActivity.getOrderInfo(activity).cpOderId, ChargeActivity.getOrderInfo(activity).attach, ChargeActivity.getExtraInfo(activity),ChargeActivity.getOrderInfo(activity).deductionFlb, false, ChargeActivity.getOrderInfo(activity).sign);
            }

            @Override
            protected void onPostExecute(ResultCode result) {
                super.onPostExecute(result);
                // Dismissal errors are swallowed so the result below is still handled.
                try {
                    activity.dismissDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (result.code == 1) {
                    // handlePaySuccess runs before the listener's paymentSuccess.
                    ChargeActivity.handlePaySuccess(activity);
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = ChargeActivity.getOrderInfo(activity).realPrice;
                    paymentCallbackInfo.msg = "购买成功";
                    paymentCallbackInfo.subUserName = GlobalConfig.userInfo.subUsername;
                    ChargeActivity.payListener.paymentSuccess(paymentCallbackInfo);
                    // The conversion event is sent only when reporting is enabled and the channel
                    // is DouYin.
                    if (ChargeActivity.isReportEnabled(activity) && AppUtil2.channelType == AppUtil2.ChannelType.DouYin) {
                        Logger.msg(ChargeActivity.getOrderInfo(activity).toString());
                        // The (int) cast truncates, so a realPrice of 6.5 is reported as 6.
                        ConvertReportHelper.onEventPurchase("prop", ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).orderId, 1, ChargeActivity.getOrderInfo(activity).payType, "¥", true, (int)ChargeActivity.getOrderInfo(activity).realPrice);
                    }
                    activity.finish();
                } else {
                    // The listener always gets code -1; only showPayError sees the server's code.
                    ChargeActivity.payListener.paymentError(new PaymentErrorMsg(-1, result.msg, ChargeActivity.getOrderInfo(activity).realPrice));
                    ChargeActivity.showPayError(activity,result.code, result.msg);
                }
            }
        }.execute();
    }
}
