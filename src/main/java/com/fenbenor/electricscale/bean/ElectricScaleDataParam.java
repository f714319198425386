/*
 * Carries one commodity to be sent to the scale: a name, a PLU number, a barcode and an optional
 * price, each with a plain getter and setter. PLUUtil reads the PLU number for hot-key lines, and
 * the barcode, price and name for weighed-item records.
 */
package com.fenbenor.electricscale.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 下发到电子枰的商品
 */
public class ElectricScaleDataParam implements Serializable {

    private String name;
    private String plu;
    private String barcode;
    /**
     * 售价（元），未设置时为 null
     */
    private BigDecimal sellingPrice;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPlu() {
        return plu;
    }

    public void setPlu(String plu) {
        this.plu = plu;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public BigDecimal getSellingPrice() {
        return sellingPrice;
    }

    public void setSellingPrice(BigDecimal sellingPrice) {
        this.sellingPrice = sellingPrice;
    }
}
