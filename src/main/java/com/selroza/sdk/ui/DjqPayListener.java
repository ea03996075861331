/*
 * Serves as the confirm dialog's callback for the voucher pay type. On OK it stamps orderInfo with
 * a pay type and a new order ID, sends the order in the background, and then handles the result on
 * the UI thread. On success it notifies the listener, refreshes user info and closes the activity;
 * on failure it reports and calls dealRealName. Cancel only dismisses the dialog and reports
 * nothing to paymentListener.
 */
package com.selroza.sdk.ui;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.util.GetDataImpl;

import android.os.AsyncTask;

import com.selroza.sdk.domain.PaymentCallbackInfo;
import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;
import com.selroza.sdk.util.DialogUtil;

/**
 * Dialog callback for the "djq" pay type. It sends the order through the chargeDZQ call
 * and sends no conversion report.
 */
class DjqPayListener implements DialogUtil.ICallBack {

    /**
     * Holds orderInfo, which both onOkClick and the background task read and write.
     */
    final ChargeActivity activity;

    DjqPayListener(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        // The listener is not told of a cancel, so the caller gets neither success nor error for
        // it.
        try {
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onOkClick() {
        // payType has to be set before getOutTradeNo, which takes it.
        activity.orderInfo.payType = "djq";
        // orderId is overwritten on every OK tap with getOutTradeNo's value for the current
        // payType.
        activity.orderInfo.orderId = activity.getOutTradeNo(activity.orderInfo.payType);
        // A new anonymous task is built on each tap; it holds the activity through the outer
        // listener until it completes.
        new AsyncTask<Void, Void, ResultCode>() {

            @Override
            protected ResultCode doInBackground(Void... voids) {
                // The amount sent is djqPrice, not realPrice, and it is unscaled, while the
                // success callback below reports realPrice.
                return GetDataImpl.getInstance(activity).chargeDZQ(activity.orderInfo.payType, activity.orderInfo.djqPrice, WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername, activity.orderInfo.roleId, activity.orderInfo.serverId, activity.discount, activity.orderInfo.originalPrice, WancmsSDKAppService.gameid, activity.orderInfo.orderId, AppUtil.getUniqueId(activity.mContext), WancmsSDKAppService.appid, WancmsSDKAppService.agentid, activity.orderInfo.productName, activity.orderInfo.productDesc, activity.orderInfo.cpOderId, activity.orderInfo.attach, activity.cid, activity.orderInfo.deductionFlb, false, activity.orderInfo.sign);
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
                    // Here the listener is told before getUserInfo and finish run, the
                    // reverse of the ptb and ldydjq paths.
                    PaymentCallbackInfo paymentCallbackInfo = new PaymentCallbackInfo();
                    paymentCallbackInfo.money = activity.orderInfo.realPrice;
                    paymentCallbackInfo.msg = "购买成功";
                    paymentCallbackInfo.subUserName = WancmsSDKAppService.userinfo.subUsername;
                    ChargeActivity.paymentListener.paymentSuccess(paymentCallbackInfo);
                    activity.getUserInfo();
                    activity.finish();
                } else {
                    // Unlike the ldydjq path, the listener here gets the server's own code and raw
                    // msg, with no -1 and no fallback text.
                    ChargeActivity.paymentListener.paymentError(new PaymentErrorMsg(result.code, result.msg, activity.orderInfo.realPrice));
                    activity.dealRealName(result.code, result.msg);
                }
            }
        }.execute();
    }
}
