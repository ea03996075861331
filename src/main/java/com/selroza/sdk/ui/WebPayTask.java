package com.selroza.sdk.ui;

import aiqu.config.GlobalConfig;
import aiqu.common.OrderDataClient;

import android.os.AsyncTask;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil2;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a web order from the current order info. It then hands the returned data to native pay
 * or loads it in the activity's WebView.
 */
class WebPayTask extends AsyncTask<Void, Void, ResultCode> {

    final ChargeActivity activity;

    WebPayTask(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        return OrderDataClient.getInstance(activity).createWebOrder(ChargeActivity.getOrderInfo(activity).payType, ChargeActivity.getOrderInfo(activity).realPrice, GlobalConfig.userInfo.username, GlobalConfig.userInfo.subUsername, ChargeActivity.getOrderInfo(activity).roleId, ChargeActivity.getOrderInfo(activity).serverId, ChargeActivity.getDiscountAmount(activity), ChargeActivity.getOrderInfo(activity).originalPrice, GlobalConfig.gameId, ChargeActivity.getOrderInfo(activity).orderId, AppUtil2.getDeviceId(activity.mContext), GlobalConfig.channelId, GlobalConfig.agentId, ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).productDesc, ChargeActivity.getOrderInfo(activity).cpOderId, ChargeActivity.getOrderInfo(activity).attach, ChargeActivity.getExtraInfo(activity),ChargeActivity.getOrderInfo(activity).deductionFlb, false, ChargeActivity.getOrderInfo(activity).sign);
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
        // With native pay on, result.data and payType go to startNativePay whatever result.code
        // is; the code is checked only on the WebView branch.
        if(GlobalConfig.useNativePay){
            activity.startNativePay(result.data, ChargeActivity.getOrderInfo(activity).payType);
        } else {
            if (result.code == 1) {
                Map<String,String> headers = new HashMap<>();
                // The URL loads with activity.referer as the Referer header.
                headers.put("Referer",activity.referer);
                ChargeActivity.getWebView(activity).loadUrl(result.data,headers);
            } else {
                // The listener gets code -1; showPayError gets the server's code.
                ChargeActivity.payListener.paymentError(new PaymentErrorMsg(-1, result.msg, ChargeActivity.getOrderInfo(activity).realPrice));
                ChargeActivity.showPayError(activity,result.code, result.msg);
            }
        }
    }
}
