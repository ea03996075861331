package com.selroza.sdk.domain;

/**
 * A failed or cancelled payment: -5 cancelled, -1 failed, or the service's own code.
 */
public class PaymentErrorMsg {
    public int code;
    public String msg;
    public double money;

    public PaymentErrorMsg(int code, String msg, double money) {
        this.code = code;
        this.msg = msg;
        this.money = money;
    }
}
