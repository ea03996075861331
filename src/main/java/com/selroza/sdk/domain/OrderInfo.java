package com.selroza.sdk.domain;

import java.io.Serializable;

/**
 * The order the game asks to pay, and the amounts the charge screen works out for it.
 */
public class OrderInfo implements Serializable {
    public String productName;
    public String productDesc;
    public String roleId;
    public String serverId;
    public String cpOderId;
    public String attach;
    public String sign;
    public double originalPrice;
    /** The game's discount, 0.8 for 8折; 1 means none. */
    public double discount = 1.0;
    public double byDiscount;
    public double realPrice;
    public double djqPrice;
    public double deductionFlb;
    public double discountMoney;
    public String payType;
    public String orderId;

    @Override
    public String toString() {
        return "OrderInfo{productName=" + productName + ", originalPrice=" + originalPrice
                + ", discount=" + discount + ", realPrice=" + realPrice + ", deductionFlb=" + deductionFlb
                + ", payType=" + payType + ", orderId=" + orderId + ", cpOderId=" + cpOderId + "}";
    }
}
