/*
 * A plain bean that fastjson fills through its no-argument constructor and setters, one instance
 * per package row. Being Serializable lets the whole object go into an Intent extra.
 */
package com.car.entity;

import java.io.Serializable;

/**
 * One data package on sale for a card, a row of GetGoods (parsed by fastjson). goodsBagType 1 is a
 * free package; the validity period is goodsValidPeriod units of goodsValidPeriodUnit. It travels to
 * the buy screen as the "buyservicepack" extra.
 */
public class PackageEntity implements Serializable {

    /**
     * Fixed, so a serialized instance still reads back after the class is rebuilt without changes
     * to its fields.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String goodsName;
    private double goodsPrice;
    /**
     * 1 marks a free package; no other value is given a meaning here.
     */
    private int goodsBagType;
    private int goodsValidPeriod;
    /**
     * The unit of goodsValidPeriod, as a code from the server.
     */
    private int goodsValidPeriodUnit;

    public PackageEntity() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public double getGoodsPrice() {
        return goodsPrice;
    }

    public void setGoodsPrice(double goodsPrice) {
        this.goodsPrice = goodsPrice;
    }

    public int getGoodsBagType() {
        return goodsBagType;
    }

    public void setGoodsBagType(int goodsBagType) {
        this.goodsBagType = goodsBagType;
    }

    public int getGoodsValidPeriod() {
        return goodsValidPeriod;
    }

    public void setGoodsValidPeriod(int goodsValidPeriod) {
        this.goodsValidPeriod = goodsValidPeriod;
    }

    public int getGoodsValidPeriodUnit() {
        return goodsValidPeriodUnit;
    }

    public void setGoodsValidPeriodUnit(int goodsValidPeriodUnit) {
        this.goodsValidPeriodUnit = goodsValidPeriodUnit;
    }
}
