package com.selroza.sdk.ui;

import aiqu.config.GlobalConfig;
import aiqu.common.OrderDataClient;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil2;
import com.selroza.sdk.util.Logger;

/**
 * Creates an order and either starts native pay or opens AlipayH5WebActivity with the returned
 * URL.
 */
class AlipayH5Task extends AsyncTask<Void, Void, ResultCode> {

    final ChargeActivity activity;

    AlipayH5Task(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        return OrderDataClient.getInstance(activity).createOrder(ChargeActivity.getOrderInfo(activity).payType, ChargeActivity.getOrderInfo(activity).realPrice, GlobalConfig.userInfo.username, GlobalConfig.userInfo.subUsername, ChargeActivity.getOrderInfo(activity).roleId, ChargeActivity.getOrderInfo(activity).serverId, ChargeActivity.getDiscountAmount(activity), ChargeActivity.getOrderInfo(activity).originalPrice, GlobalConfig.gameId, ChargeActivity.getOrderInfo(activity).orderId, AppUtil2.getDeviceId(activity.mContext), GlobalConfig.channelId, GlobalConfig.agentId, ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).productDesc, ChargeActivity.getOrderInfo(activity).cpOderId, ChargeActivity.getOrderInfo(activity).attach, ChargeActivity.getExtraInfo(activity), ChargeActivity.getOrderInfo(activity).deductionFlb, false,ChargeActivity.getOrderInfo(activity).sign);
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
        // A null result counts as failure, so the error branch handles it too.
        if (result != null && result.code == 1) {
            if(GlobalConfig.useNativePay){
                activity.startNativePay(result.data, ChargeActivity.getOrderInfo(activity).payType);
            } else {
                Logger.msg("开始跳转AlipayH5WebActivity url = "+result.data);
                Intent intent = new Intent(activity, AlipayH5WebActivity.class);
                intent.putExtra("url", result.data);
                // The outcome comes back to the activity under request code 400, so the result
                // handler must match that number.
                activity.startActivityForResult(intent, 400);
            }
        } else {
            // A null result or empty msg falls back to a fixed server-error text, so the user
            // never sees a blank message.
            String message = result == null || TextUtils.isEmpty(result.msg) ? "服务端异常请稍后重试！" : result.msg;
            ChargeActivity.payListener.paymentError(new PaymentErrorMsg(-1, message, ChargeActivity.getOrderInfo(activity).realPrice));
            // A null result is passed to showPayError as code -1.
            ChargeActivity.showPayError(activity,result == null ? -1 : result.code, message);
        }
    }
}
