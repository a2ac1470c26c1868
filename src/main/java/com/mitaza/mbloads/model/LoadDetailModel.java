/*
 * Carries the details of one load: pick-up date, route ends as city, location name and address for
 * each side, cargo, timing and pricing text, and three yes/no flags. Text fields start as "" and
 * the three boolean fields start as false. Nothing in the class ties the flags to the text fields.
 * noNeedOLNumber and olNumber are set independently, so callers decide how they relate.
 */
package com.mitaza.mbloads.model;

public class LoadDetailModel {

    private String pickUpDate="";
    private String miles="";
    private String fromCityName="";
    private String toCityName="";

    /**
     * fromLocationName and toLocationName are declared further down, which Java allows. Both start
     * as "", so these getters never return null unless a setter stored it.
     */
    public String getFromLocationName() {
        return fromLocationName;
    }

    public void setFromLocationName(String fromLocationName) {
        this.fromLocationName = fromLocationName;
    }

    private String fromAddress="";

    public String getToLocationName() {
        return toLocationName;
    }

    public void setToLocationName(String toLocationName) {
        this.toLocationName = toLocationName;
    }

    private String fromLocationName="";
    private String toLocationName="";

    private String toAddress="";
    private String loads="";
    private String commodity="";
    private String postedTime="";
    private String unit="";
    private String timeWindow="";
    private String rate="";
    private String olNumber=""; //OLNumber
    /**
     * Defaults to false. The class does not check it against olNumber, so both can hold values at
     * once.
     */
    private boolean noNeedOLNumber;
    private boolean ticketImageRequired;
    private boolean pickUpImageRequired;

    public String getPickUpDate() {
        return pickUpDate;
    }

    public String getMiles() {
        return miles;
    }

    public String getFromCityName() {
        return fromCityName;
    }

    public String getToCityName() {
        return toCityName;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public String getLoads() {
        return loads;
    }

    public String getCommodity() {
        return commodity;
    }

    public String getPostedTime() {
        return postedTime;
    }

    public String getUnit() {
        return unit;
    }

    public String getTimeWindow() {
        return timeWindow;
    }

    /**
     * Rate is plain text with no currency or unit handling here. Any arithmetic with miles or
     * loads needs parsing first.
     */
    public String getRate() {
        return rate;
    }

    public String getOlNumber() {
        return olNumber;
    }

    /**
     * Uses the is prefix because the field is a primitive boolean. An unset object returns false.
     */
    public boolean isNoNeedOLNumber() {
        return noNeedOLNumber;
    }

    public void setPickUpDate(String pickUpDate) {
        this.pickUpDate = pickUpDate;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public void setLoads(String loads) {
        this.loads = loads;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public void setPostedTime(String postedTime) {
        this.postedTime = postedTime;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setTimeWindow(String timeWindow) {
        this.timeWindow = timeWindow;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setOlNumber(String olNumber) {
        this.olNumber = olNumber;
    }

    public void setNoNeedOLNumber(boolean noNeedOLNumber) {
        this.noNeedOLNumber = noNeedOLNumber;
    }

    /**
     * Like pickUpImageRequired below, this defaults to false and changes only through its setter.
     */
    public boolean isTicketImageRequired() {
        return ticketImageRequired;
    }

    public void setTicketImageRequired(boolean ticketImageRequired) {
        this.ticketImageRequired = ticketImageRequired;
    }

    public boolean isPickUpImageRequired() {
        return pickUpImageRequired;
    }

    public void setPickUpImageRequired(boolean pickUpImageRequired) {
        this.pickUpImageRequired = pickUpImageRequired;
    }
}
