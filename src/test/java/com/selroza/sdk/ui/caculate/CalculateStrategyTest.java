package com.selroza.sdk.ui.caculate;

import static org.junit.Assert.assertEquals;

import com.selroza.sdk.domain.OrderInfo;

import org.junit.Test;

/** Original 100, coupon 10, 8折, 福利币 5. */
public class CalculateStrategyTest {

    private static OrderInfo order() {
        OrderInfo order = new OrderInfo();
        order.originalPrice = 100;
        order.discount = 0.8;
        order.deductionFlb = 5;
        return order;
    }

    @Test
    public void preDiscountTakesFlbBeforeTheDiscount() {
        OrderInfo order = order();
        new CalculateContext(new PreDiscountCalculateStrategy()).calculateRealPrice(order, 10);
        assertEquals(68, order.realPrice, 1e-9);
        assertEquals(17, order.discountMoney, 1e-9);
    }

    @Test
    public void afterDiscountTakesFlbOffTheDiscountedAmount() {
        OrderInfo order = order();
        new CalculateContext(new AfterDiscountCalculateStrategy()).calculateRealPrice(order, 10);
        assertEquals(67, order.realPrice, 1e-9);
        assertEquals(18, order.discountMoney, 1e-9);
    }
}
