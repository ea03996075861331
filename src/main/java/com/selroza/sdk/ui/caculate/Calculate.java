package com.selroza.sdk.ui.caculate;

import com.selroza.sdk.domain.OrderInfo;

/**
 * A rule for the amount to pay: sets realPrice and discountMoney of the order from its original
 * price, discount and 福利币 deduction and the selected coupon's money.
 */
public interface Calculate {
    void calculateRealPrice(OrderInfo orderInfo, double couponMoney);
}
