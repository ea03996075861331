/*
 * Requests an Alipay H5 payment for the ChargeActivity's current order on a background thread,
 * then handles the reply on the UI thread. Every order field comes from the activity's orderInfo,
 * discount and cid, plus static user and app fields on WancmsSDKAppService, so these must be
 * filled in before execute. A reply with code 1 goes to native pay or to AlipayH5WebActivity,
 * depending on a static flag. Any other reply, or none, is reported to the static paymentListener
 * and then to dealRealName.
 */
package com.selroza.sdk.ui;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.GetDataImpl;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.Logger;

class AlipayH5Task extends AsyncTask<Void, Void, ResultCode> {

    /**
     * The activity is both the source of every order field read in the background and the target
     * of every UI step afterwards.
     */
    final ChargeActivity activity;

    AlipayH5Task(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        // The fields are read when this runs, not when the task is built, and
        // WancmsSDKAppService.userinfo is dereferenced, so it must be set by then.
        return GetDataImpl.getInstance(activity).alipayH5Pay(activity.orderInfo.payType, activity.orderInfo.realPrice, WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername, activity.orderInfo.roleId, activity.orderInfo.serverId, activity.discount, activity.orderInfo.originalPrice, WancmsSDKAppService.gameid, activity.orderInfo.orderId, AppUtil.getUniqueId(activity.mContext), WancmsSDKAppService.appid, WancmsSDKAppService.agentid, activity.orderInfo.productName, activity.orderInfo.productDesc, activity.orderInfo.cpOderId, activity.orderInfo.attach, activity.cid, activity.orderInfo.deductionFlb, false,activity.orderInfo.sign);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        super.onPostExecute(result);
        try {
            // Any exception from dismissing is printed, and handling still goes on to the result
            // below.
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only code 1 counts as success; a null result or any other code takes the error branch.
        if (result != null && result.code == 1) {
            if(WancmsSDKAppService.useNativePay){
                activity.startNativePay(result.data, activity.orderInfo.payType);
            } else {
                Logger.msg("开始跳转AlipayH5WebActivity url = "+result.data);
                Intent intent = new Intent(activity, AlipayH5WebActivity.class);
                intent.putExtra("url", result.data);
                // Request code 400 identifies this launch when the web activity's result comes
                // back through the activity's onActivityResult.
                activity.startActivityForResult(intent, 400);
            }
        } else {
            // Fixed text is used when result is null or msg is empty; for example, a result with
            // code 0 and msg "" reports the fixed text.
            String message = result == null || TextUtils.isEmpty(result.msg) ? "服务端异常请稍后重试！" : result.msg;
            ChargeActivity.paymentListener.paymentError(new PaymentErrorMsg(-1, message, activity.orderInfo.realPrice));
            // A null result is passed to dealRealName as code -1.
            activity.dealRealName(result == null ? -1 : result.code, message);
        }
    }
}
