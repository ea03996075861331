package com.selroza.sdk.ui;

import aiqu.config.GlobalConfig;
import aiqu.common.OrderDataClient;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil2;

/**
 * Creates a web order and opens the returned URL through ChargeActivity.openPayUrl.
 */
class UrlPayTask extends AsyncTask<Void, Void, ResultCode> {

    final ChargeActivity activity;

    UrlPayTask(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        return OrderDataClient.getInstance(activity).createWebOrder(ChargeActivity.getOrderInfo(activity).payType, ChargeActivity.getOrderInfo(activity).realPrice, GlobalConfig.userInfo.username, GlobalConfig.userInfo.subUsername, ChargeActivity.getOrderInfo(activity).roleId, ChargeActivity.getOrderInfo(activity).serverId, ChargeActivity.getDiscountAmount(activity), ChargeActivity.getOrderInfo(activity).originalPrice, GlobalConfig.gameId, ChargeActivity.getOrderInfo(activity).orderId, AppUtil2.getDeviceId(activity.mContext), GlobalConfig.channelId, GlobalConfig.agentId, ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).productDesc, ChargeActivity.getOrderInfo(activity).cpOderId, ChargeActivity.getOrderInfo(activity).attach, ChargeActivity.getExtraInfo(activity),ChargeActivity.getOrderInfo(activity).deductionFlb, false,ChargeActivity.getOrderInfo(activity).sign);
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
            // If code is 1 but data is empty, nothing happens: no URL opens and no error is
            // reported.
            if (!TextUtils.isEmpty(result.data)) {
                ChargeActivity.openPayUrl(activity,result.data);
            }
        } else {
            // The listener gets code -1; showPayError gets the server's code.
            ChargeActivity.payListener.paymentError(new PaymentErrorMsg(-1, result.msg, ChargeActivity.getOrderInfo(activity).realPrice));
            ChargeActivity.showPayError(activity,result.code, result.msg);
        }
    }
}
