/*
 * Holds one purchase record that OrderApi sends as its JSON request body. The SerializedName
 * annotations fix the snake_case keys Gson writes, so renaming a Java field leaves the wire format
 * unchanged but editing an annotation does not.
 */
package com.ss.baselib.billing;

import com.google.gson.annotations.SerializedName;

public class BillingOrder {
    @SerializedName("sku")
    private String sku;
    @SerializedName("order_id")
    private String orderId;
    @SerializedName("log_time")
    private long logTime;
    @SerializedName("order_type")
    private int orderType;
    @SerializedName("purchase_token")
    private String purchaseToken;

    /**
     * Stores every argument as given, with no null or range checks; logTime and orderType are kept
     * as raw numbers.
     */
    public BillingOrder(String sku, String orderId, long logTime, int orderType, String purchaseToken) {
        this.sku = sku;
        this.orderId = orderId;
        this.logTime = logTime;
        this.orderType = orderType;
        this.purchaseToken = purchaseToken;
    }

    public long getLogTime() {
        return logTime;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getOrderType() {
        return orderType;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public void setLogTime(long logTime) {
        this.logTime = logTime;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        // The label printed here differs from the class name, so log searches must use this text;
        // the purchase token is printed in full.
        return "BillingOrderDTO{" +
                "sku='" + sku + '\'' +
                ", orderId='" + orderId + '\'' +
                ", logTime=" + logTime +
                ", orderType=" + orderType +
                ", purchaseToken='" + purchaseToken + '\'' +
                '}';
    }
}
