/*
 * Holds one row of a load list, mixing route fields, order and driver fields, and per-row figures
 * such as earnings, miles, quantity and price. Every text field starts as "" and the two boolean
 * flags start as false. All figures stay as strings, so totals or comparisons across rows need
 * parsing before any arithmetic.
 */
package com.mitaza.mbloads.model;

public class LoadListModel {

    private String loadId="";
    private String loadCount="";
    private String fromCityName="";
    private String toCityName="";
    private String fromLocationName="";
    private String toLocationName="";

    private String date="";
    private String unit="";
    /**
     * earnings, price and quantity are independent strings. Nothing here derives one from another,
     * so a caller computing price times quantity must parse both itself.
     */
    private String earnings="";
    /**
     * This field is named mile, unlike miles in the other models, so its accessors are getMile and
     * setMile.
     */
    private String mile="";
    private String ticketNo="";
    private String quantity="";
    private String price="";

    private String orderId="";
    private String orderStatus="";
    private String driverId="";
    private String driverName="";
    private String commodity="";
    /**
     * Reads as "" rather than null on a row where it was never set.
     */
    private String missedReason="";


    /**
     * The getters for these flags are isModified() and isAdminVerified(), while the setters are
     * setIsModified and setIsAdminVerified. Callers must use these exact names.
     */
    private boolean isModified;
    private boolean isAdminVerified;

    public String getCommodity() {
        return commodity;
    }

    public String getDate() {
        return date;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getEarnings() {
        return earnings;
    }

    public String getLoadId() {
        return loadId;
    }

    public String getLoadCount() {
        return loadCount;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setEarnings(String earnings) {
        this.earnings = earnings;
    }

    public void setLoadId(String loadId) {
        this.loadId = loadId;
    }

    public void setLoadCount(String loadCount) {
        this.loadCount = loadCount;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getFromCityName() {
        return fromCityName;
    }

    public String getFromLocationName() {
        return fromLocationName;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public void setFromLocationName(String fromLocationName) {
        this.fromLocationName = fromLocationName;
    }

    public String getToCityName() {
        return toCityName;
    }

    public String getToLocationName() {
        return toLocationName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public void setToLocationName(String toLocationName) {
        this.toLocationName = toLocationName;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getMile() {
        return mile;
    }

    public void setMile(String mile) {
        this.mile = mile;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMissedReason() {
        return missedReason;
    }

    public void setMissedReason(String missedReason) {
        this.missedReason = missedReason;
    }

    /**
     * Returns false until setIsModified(true) runs.
     */
    public boolean isModified() {
        return isModified;
    }

    public void setIsModified(boolean isModified) {
        this.isModified = isModified;
    }

    public boolean isAdminVerified() {
        return isAdminVerified;
    }

    public void setIsAdminVerified(boolean isAdminVerified) {
        this.isAdminVerified = isAdminVerified;
    }
}
