/*
 * A plain bean for a created order, filled by fastjson through the no-argument constructor and
 * setters, with encryptStr taken from the reply's msg; being Serializable lets it go whole into an
 * Intent extra.
 */
package com.car.entity;

import java.io.Serializable;

/**
 * An order created by GoodsOrder (parsed by fastjson from the reply's data). encryptStr is the
 * payment string from the reply's msg: an Alipay order string, or the WeChat pay parameters as a
 * JSON object. It travels to the pay screen as the "orderInfo" extra.
 */
public class PayOrderEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String orderId;
    private String orderSubject;
    private double orderTotalAmount;
    /**
     * Its form depends on the payment method, so the pay screen must know which method the order
     * was made for.
     */
    private String encryptStr;

    public PayOrderEntity() {
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public double getOrderTotalAmount() {
        return orderTotalAmount;
    }

    public void setOrderTotalAmount(double orderTotalAmount) {
        this.orderTotalAmount = orderTotalAmount;
    }

    public String getEncryptStr() {
        return encryptStr;
    }

    public void setEncryptStr(String encryptStr) {
        this.encryptStr = encryptStr;
    }
}
