/*
 * Creates a confirm order on the server for the ChargeActivity's current order, using the same
 * field list as the other order calls, built from orderInfo and static WancmsSDKAppService values.
 * Back on the UI thread, it dismisses the progress dialog. On code 1 it shows a ConfirmDialog
 * built from the returned data, whose confirm callback starts the activity's OrderCheckTask.
 * Otherwise it reports the failure to paymentListener with code -1 and passes the real code, or -1
 * for a null result, to dealRealName.
 */
package com.selroza.sdk.ui;

import com.selroza.sdk.WancmsSDKAppService;
import com.selroza.sdk.dialog.ConfirmDialog;
import com.selroza.sdk.util.GetDataImpl;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil;

class ConfirmPayTask extends AsyncTask<Void, Void, ResultCode> {

    final ChargeActivity activity;

    ConfirmPayTask(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        // Runs off the UI thread; userinfo must be non-null here, as it is dereferenced.
        return GetDataImpl.getInstance(activity).createConfirmOrder(activity.orderInfo.payType, activity.orderInfo.realPrice, WancmsSDKAppService.userinfo.username, WancmsSDKAppService.userinfo.subUsername, activity.orderInfo.roleId, activity.orderInfo.serverId, activity.discount, activity.orderInfo.originalPrice, WancmsSDKAppService.gameid, activity.orderInfo.orderId, AppUtil.getUniqueId(activity.mContext), WancmsSDKAppService.appid, WancmsSDKAppService.agentid, activity.orderInfo.productName, activity.orderInfo.productDesc, activity.orderInfo.cpOderId, activity.orderInfo.attach, activity.cid, activity.orderInfo.deductionFlb, false,activity.orderInfo.sign);
    }

    @Override
    protected void onPostExecute(ResultCode result) {
        super.onPostExecute(result);
        try {
            activity.dismissDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result!=null && result.code == 1) {
            AlertDialog dialog = new ConfirmDialog(activity.mContext, result.data, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // OrderCheckTask is an inner class of ChargeActivity, so it needs the
                    // activity.new form; a new instance is made on each confirm, since an
                    // AsyncTask can execute only once.
                    activity.new OrderCheckTask().execute();
                }
            });
            dialog.show();
            // These are set after show, so from then on neither the back key nor a touch outside
            // closes the dialog.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            // Example: a null result, or a msg of "", yields the fixed fallback text.
            String message = result == null || TextUtils.isEmpty(result.msg) ? "服务端异常请稍后重试！" : result.msg;
            ChargeActivity.paymentListener.paymentError(new PaymentErrorMsg(-1, message, activity.orderInfo.realPrice));
            // A null result is passed to dealRealName as code -1.
            activity.dealRealName(result == null ? -1 : result.code, message);
        }
    }
}
