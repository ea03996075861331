/*
 * Holds the one Calculate rule chosen at construction and forwards each price calculation to it,
 * so switching rules means building a new context.
 */
package com.selroza.sdk.ui.caculate;

import com.selroza.sdk.domain.OrderInfo;

public class CalculateContext {
    private final Calculate calculate;

    public CalculateContext(Calculate calculate) {
        this.calculate = calculate;
    }

    public void calculateRealPrice(OrderInfo orderInfo, double couponMoney) {
        calculate.calculateRealPrice(orderInfo, couponMoney);
    }
}
