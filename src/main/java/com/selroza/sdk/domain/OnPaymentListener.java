package com.selroza.sdk.domain;

/**
 * The game's payment callback.
 */
public interface OnPaymentListener {
    void paymentSuccess(PaymentCallbackInfo callbackInfo);

    void paymentError(PaymentErrorMsg errorMsg);
}
