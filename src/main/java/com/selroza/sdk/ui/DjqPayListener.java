package com.selroza.sdk.ui;

import aiqu.config.GlobalConfig;
import aiqu.common.OrderDataClient;

import android.os.AsyncTask;

import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil2;
import com.selroza.sdk.util.DialogUtil;

/**
 * Dialog callback for the "djq" pay type. It sends the order through the generic createOrder call
 * and sends no conversion report.
 */
class DjqPayListener implements DialogUtil.ChargeDialogCallback {

    final ChargeActivity activity;

    DjqPayListener(ChargeActivity activity) {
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
        // payType has to be set before createOrderId, which takes it.
        ChargeActivity.getOrderInfo(activity).payType = "djq";
        ChargeActivity.getOrderInfo(activity).orderId = ChargeActivity.createOrderId(activity,ChargeActivity.getOrderInfo(activity).payType);
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... voids) {
                // The amount sent is djqPrice, not realPrice, and originalPrice goes unscaled. The
                // callbacks below still report realPrice.
                return OrderDataClient.getInstance(activity).createOrder(ChargeActivity.getOrderInfo(activity).payType, ChargeActivity.getOrderInfo(activity).djqPrice, GlobalConfig.userInfo.username, GlobalConfig.userInfo.subUsername, ChargeActivity.getOrderInfo(activity).roleId, ChargeActivity.getOrderInfo(activity).serverId, ChargeActivity.getDiscountAmount(activity), ChargeActivity.getOrderInfo(activity).originalPrice, GlobalConfig.gameId, ChargeActivity.getOrderInfo(activity).orderId, AppUtil2.getDeviceId(activity.mContext), GlobalConfig.channelId, GlobalConfig.agentId, ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).productDesc, ChargeActivity.getOrderInfo(activity).cpOderId, ChargeActivity.getOrderInfo(activity).attach, ChargeActivity.getExtraInfo(activity), ChargeActivity.getOrderInfo(activity).deductionFlb, false, ChargeActivity.getOrderInfo(activity).sign);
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
                    // Here the listener is told before handlePaySuccess and finish run, the
                    // reverse of the ptb and ldydjq paths.
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = ChargeActivity.getOrderInfo(activity).realPrice;
                    paymentCallbackInfo.msg = "购买成功";
                    paymentCallbackInfo.subUserName = GlobalConfig.userInfo.subUsername;
                    ChargeActivity.payListener.paymentSuccess(paymentCallbackInfo);
                    ChargeActivity.handlePaySuccess(activity);
                    activity.finish();
                } else {
                    // Unlike the other pay paths, the server's own result.code goes to the
                    // listener instead of -1.
                    ChargeActivity.payListener.paymentError(new PaymentErrorMsg(result.code, result.msg, ChargeActivity.getOrderInfo(activity).realPrice));
                    ChargeActivity.showPayError(activity,result.code, result.msg);
                }
            }
        }.execute();
    }
}
