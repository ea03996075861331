package com.selroza.sdk.ui;

import aiqu.config.GlobalConfig;
import aiqu.dialog.ConfirmDialog;
import aiqu.common.OrderDataClient;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.selroza.sdk.domain.PaymentErrorMsg;
import com.selroza.sdk.domain.ResultCode;
import com.selroza.sdk.util.AppUtil2;

/**
 * Creates a confirm-type order and shows result.data in a ConfirmDialog. Confirming starts the
 * activity's OrderCheckTask.
 */
class ConfirmPayTask extends AsyncTask<Void, Void, ResultCode> {

    final ChargeActivity activity;

    ConfirmPayTask(ChargeActivity activity) {
        this.activity = activity;
    }

    @Override
    protected ResultCode doInBackground(Void... voids) {
        return OrderDataClient.getInstance(activity).createConfirmOrder(ChargeActivity.getOrderInfo(activity).payType, ChargeActivity.getOrderInfo(activity).realPrice, GlobalConfig.userInfo.username, GlobalConfig.userInfo.subUsername, ChargeActivity.getOrderInfo(activity).roleId, ChargeActivity.getOrderInfo(activity).serverId, ChargeActivity.getDiscountAmount(activity), ChargeActivity.getOrderInfo(activity).originalPrice, GlobalConfig.gameId, ChargeActivity.getOrderInfo(activity).orderId, AppUtil2.getDeviceId(activity.mContext), GlobalConfig.channelId, GlobalConfig.agentId, ChargeActivity.getOrderInfo(activity).productName, ChargeActivity.getOrderInfo(activity).productDesc, ChargeActivity.getOrderInfo(activity).cpOderId, ChargeActivity.getOrderInfo(activity).attach, ChargeActivity.getExtraInfo(activity), ChargeActivity.getOrderInfo(activity).deductionFlb, false,ChargeActivity.getOrderInfo(activity).sign);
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
        if (result!=null && result.code == 1) {
            AlertDialog builder = new ConfirmDialog(activity.mContext, result.data, new ConfirmDialog.ConfirmCallback() {
                @Override
                public void onConfirm() {
                    // OrderCheckTask is an inner class, so it needs the activity instance to be
                    // created.
                    activity.new OrderCheckTask().execute();
                }
            });
            builder.show();
            // These are set after show() and still apply: back presses and outside touches won't
            // close the dialog.
            builder.setCancelable(false);
            builder.setCanceledOnTouchOutside(false);
        } else {
            // A null result or empty msg falls back to a fixed server-error text.
            String message = result == null || TextUtils.isEmpty(result.msg) ? "服务端异常请稍后重试！" : result.msg;
            ChargeActivity.payListener.paymentError(new PaymentErrorMsg(-1, message, ChargeActivity.getOrderInfo(activity).realPrice));
            // A null result is passed to showPayError as code -1.
            ChargeActivity.showPayError(activity,result == null ? -1 : result.code, message);
        }
    }
}
