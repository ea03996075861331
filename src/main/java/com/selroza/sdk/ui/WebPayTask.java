/*
 * Creates a web order through WxH5Pay in the background, with the same fields as UrlPayTask. It
 * then routes the result on the UI thread. When the static useNativePay flag is on and the code is
 * 1, the returned data goes to the activity's startNativePay. A code of 1 without native pay loads
 * the data as a URL in the activity's WebView, with a Referer header. Any other code is reported
 * to paymentListener and dealRealName.
 */
package com.selroza.sdk.ui;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.GetDataImpl;

import android.os.AsyncTask;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;

import java.util.HashMap;
import java.util.Map;

class WebPayTask extends AsyncTask<Void, Void, ResultCode> {

    /**
     * Supplies orderInfo, referer and the WebView wv.
     */
    final ChargeActivity activity;

    WebPayTask(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        // Runs off the UI thread and reads the activity's fields at that moment.
        return GetDataImpl.getInstance(activity).WxH5Pay(activity.orderInfo.payType, activity.orderInfo.realPrice, WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername, activity.orderInfo.roleId, activity.orderInfo.serverId, activity.discount, activity.orderInfo.originalPrice, WancmsSDKAppService.gameid, activity.orderInfo.orderId, AppUtil.getUniqueId(activity.mContext), WancmsSDKAppService.appid, WancmsSDKAppService.agentid, activity.orderInfo.productName, activity.orderInfo.productDesc, activity.orderInfo.cpOderId, activity.orderInfo.attach, activity.cid,activity.orderInfo.deductionFlb, false, activity.orderInfo.sign);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        super.onPostExecute(result);
        try {
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With native pay on, a created order's data and payType go to startNativePay; a refused
        // order is reported as on the WebView branch.
        if(WancmsSDKAppService.useNativePay && result.code == 1){
            activity.startNativePay(result.data, activity.orderInfo.payType);
        } else {
            if (result.code == 1) {
                // A new map is built per load, holding only the one header.
                Map<String,String> headers = new HashMap<>();
                // The Referer value comes from the activity's referer field at the moment the
                // result is handled.
                headers.put("Referer",activity.referer);
                // The two-argument loadUrl sends the extra headers with this request.
                activity.wv.loadUrl(result.data,headers);
            } else {
                // The listener gets code -1; dealRealName gets the server's code.
                ChargeActivity.paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg, activity.orderInfo.realPrice));
                activity.dealRealName(result.code, result.msg);
            }
        }
    }
}
