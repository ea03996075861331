/*
 * Sends the order through the WxH5Pay call, using fields from the activity's orderInfo and static
 * WancmsSDKAppService values. On the UI thread, it dismisses the progress dialog and then acts on
 * the result code. A created order only changes the activity's WebView, and no success is reported
 * to paymentListener here.
 */
package com.selroza.sdk.ui;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.GetDataImpl;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;

/**
 * Creates a web order and opens the returned URL through the activity's WebView.
 */
class UrlPayTask extends AsyncTask<Void, Void, ResultCode> {

    /**
     * Source of the order fields and owner of the WebView wv that the result is loaded into.
     */
    final ChargeActivity activity;

    UrlPayTask(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        // Same server call and arguments as WebPayTask; only the handling of the result differs.
        return GetDataImpl.getInstance(activity).WxH5Pay(activity.orderInfo.payType, activity.orderInfo.realPrice, WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername, activity.orderInfo.roleId, activity.orderInfo.serverId, activity.discount, activity.orderInfo.originalPrice, WancmsSDKAppService.gameid, activity.orderInfo.orderId, AppUtil.getUniqueId(activity.mContext), WancmsSDKAppService.appid, WancmsSDKAppService.agentid, activity.orderInfo.productName, activity.orderInfo.productDesc, activity.orderInfo.cpOderId, activity.orderInfo.attach, activity.cid,activity.orderInfo.deductionFlb, false,activity.orderInfo.sign);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        super.onPostExecute(result);
        try {
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only code 1 counts as a created order.
        if (result.code == 1) {
            // Empty data on success loads nothing and reports nothing, so the flow stops with the
            // dialog dismissed.
            if (!TextUtils.isEmpty(result.data)) {
                activity.wv.loadUrl(result.data);
            }
        } else {
            // The listener gets code -1; dealRealName gets the server's code.
            ChargeActivity.paymentListener.paymentError(new PaymentErrorMsg(-1, result.msg, activity.orderInfo.realPrice));
            activity.dealRealName(result.code, result.msg);
        }
    }
}
