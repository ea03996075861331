/*
 * Plain data handed to paymentSuccess: the paid money, a message and the sub-account name.
 */
package com.selroza.sdk.domain;

public class PaymentCallbackInfo {
    public double money;
    public String msg;
    public String subUserName;
}
