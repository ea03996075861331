package com.selroza.sdk.domain;

/**
 * The coupon group header: how many coupons are usable and what the selected one takes off.
 */
public class DeductionCategroyBean {
    public int count;
    public double money;

    public DeductionCategroyBean(int count, double money) {
        this.count = count;
        this.money = money;
    }
}
