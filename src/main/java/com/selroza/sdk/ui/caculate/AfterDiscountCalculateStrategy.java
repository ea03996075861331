/*
 * Takes the coupon off first, then the discount, then the 福利币, and writes discountMoney and
 * realPrice back into the order.
 */
package com.selroza.sdk.ui.caculate;

import com.selroza.sdk.domain.OrderInfo;
import com.selroza.sdk.util.BigDecimalUtil;

/**
 * 折后实付抵扣: 福利币 comes off the discounted amount,
 * realPrice = (originalPrice - coupon - discountMoney) - 福利币.
 */
public class AfterDiscountCalculateStrategy implements Calculate {
    @Override
    public void calculateRealPrice(OrderInfo orderInfo, double couponMoney) {
        double base = BigDecimalUtil.subtract(orderInfo.originalPrice, couponMoney);
        orderInfo.discountMoney = BigDecimalUtil.multiply(base, BigDecimalUtil.subtract(1, orderInfo.discount));
        // Example: original 100, coupon 10, discount 0.8 and 福利币 5 give base 90, discountMoney 90
        // × 0.2 = 18 and realPrice 90 − 18 − 5 = 67.
        orderInfo.realPrice = BigDecimalUtil.subtract(BigDecimalUtil.subtract(base, orderInfo.discountMoney), orderInfo.deductionFlb);
    }
}
