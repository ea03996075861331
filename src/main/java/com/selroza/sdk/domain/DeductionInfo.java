package com.selroza.sdk.domain;

/**
 * A coupon. av is "1" usable, "2" not yet obtained, "3" or "4" unusable; is_djq tells whether it
 * combines with vouchers and 福利币.
 */
public class DeductionInfo {
    private String cid;
    private String av;
    private double coupon_money;
    private boolean is_djq;
    private boolean select;

    public DeductionInfo(String cid, String av, double coupon_money, boolean is_djq) {
        this.cid = cid;
        this.av = av;
        this.coupon_money = coupon_money;
        this.is_djq = is_djq;
    }

    public String getCid() {
        return cid;
    }

    public String getAv() {
        return av;
    }

    public double getCoupon_money() {
        return coupon_money;
    }

    public boolean isIs_djq() {
        return is_djq;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
