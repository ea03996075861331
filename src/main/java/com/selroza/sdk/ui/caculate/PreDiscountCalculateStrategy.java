package com.selroza.sdk.ui.caculate;

import com.selroza.sdk.domain.OrderInfo;
import com.selroza.sdk.util.BigDecimalUtil;

/**
 * 折前原价抵扣: 福利币 comes off the original price before the discount,
 * realPrice = (originalPrice - coupon - 福利币) * discount.
 */
public class PreDiscountCalculateStrategy implements Calculate {
    @Override
    public void calculateRealPrice(OrderInfo orderInfo, double couponMoney) {
        double base = BigDecimalUtil.subtract(BigDecimalUtil.subtract(orderInfo.originalPrice, couponMoney), orderInfo.deductionFlb);
        orderInfo.discountMoney = BigDecimalUtil.multiply(base, BigDecimalUtil.subtract(1, orderInfo.discount));
        orderInfo.realPrice = BigDecimalUtil.subtract(base, orderInfo.discountMoney);
    }
}
