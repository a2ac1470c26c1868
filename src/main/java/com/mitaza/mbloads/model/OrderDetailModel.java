/*
 * Holds the details of one order as strings and three flags, and lets the object pass between
 * Android components as a Parcelable. writeToParcel writes seventeen strings and three flag bytes
 * in a fixed sequence. The Parcel constructor, reached through CREATOR, reads them back in that
 * same sequence, so the two lists must always be edited together. The three comodity fields are
 * never written, so a copy rebuilt from a Parcel holds null in them.
 */
package com.mitaza.mbloads.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderDetailModel implements Parcelable {
    /**
     * Android looks up this static CREATOR field by name to rebuild instances. createFromParcel
     * hands the Parcel to the protected constructor. newArray only allocates an array of the
     * requested size, with every slot null.
     */
    public static final Parcelable.Creator<OrderDetailModel> CREATOR = new Parcelable.Creator<OrderDetailModel>() {
        public OrderDetailModel createFromParcel(Parcel source) {
            return new OrderDetailModel(source);
        }

        public OrderDetailModel[] newArray(int size) {
            return (new OrderDetailModel[size]);
        }
    };
    /**
     * Most String fields start as empty strings, so a freshly constructed model returns "" rather
     * than null from its getters until a setter or the Parcel constructor replaces the value,
     * possibly with null.
     */
    private String olNumber = "";
    private String fromAddress = "";
    private String toAddress = "";
    private String fromCityName = "";
    private String fromLocationName = "";
    private String toCityName = "";
    private String toLocationName = "";
    private String rate = "";
    private String loads = "";
    /**
     * These three fields have no initializer, so they are null until set. They take no part in
     * writeToParcel or the Parcel constructor.
     */
    private String comodityTitle;
    private String comodityFactor;
    private String comodityId;
    private String pickUpDate = "";
    private String miles = "";
    private String commodity = "";
    private String postedTime = "";
    private String unit = "";
    private String timeWindow = "";
    private String orderStatus = "";
    private String reason = "";
    /**
     * The flags default to false. In a Parcel each one travels as a single byte: 1 for true, 0 for
     * false.
     */
    private boolean ticketImageRequired;
    private boolean pickUpImageRequired;
    private boolean noNeedOLNumber;


    /**
     * Used when the model is filled field by field through setters; all the defaults above apply.
     */
    public OrderDetailModel() {
    }

    /**
     * Reads values in exactly the sequence writeToParcel wrote them, overwriting the field
     * defaults. Parcel values are positional, so reading one out of turn shifts every later field.
     * For example, swapping the first two reads would put the miles value into pickUpDate and the
     * date into miles.
     */
    protected OrderDetailModel(Parcel in) {
        pickUpDate = in.readString();
        miles = in.readString();
        fromCityName = in.readString();
        toCityName = in.readString();
        fromAddress = in.readString();
        toAddress = in.readString();
        loads = in.readString();
        commodity = in.readString();
        postedTime = in.readString();
        unit = in.readString();
        timeWindow = in.readString();
        rate = in.readString();
        // Any nonzero byte counts as true, which matches the 1 written for true.
        ticketImageRequired = in.readByte() != 0;
        pickUpImageRequired = in.readByte() != 0;
        olNumber = in.readString();
        noNeedOLNumber = in.readByte() != 0;
        orderStatus = in.readString();
        reason = in.readString();
        fromLocationName = in.readString();
        toLocationName = in.readString();
    }

    public String getPickUpDate() {
        return pickUpDate;
    }

    public void setPickUpDate(String pickUpDate) {
        this.pickUpDate = pickUpDate;
    }

    public String getMiles() {
        return miles;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    public String getFromCityName() {
        return fromCityName;
    }

    public void setFromCityName(String fromCityName) {
        this.fromCityName = fromCityName;
    }

    public String getToCityName() {
        return toCityName;
    }

    public void setToCityName(String toCityName) {
        this.toCityName = toCityName;
    }

    public String getFromAddress() {
        return fromAddress;
    }

    public void setFromAddress(String fromAddress) {
        this.fromAddress = fromAddress;
    }

    public String getToAddress() {
        return toAddress;
    }

    public void setToAddress(String toAddress) {
        this.toAddress = toAddress;
    }

    public String getLoads() {
        return loads;
    }

    public void setLoads(String loads) {
        this.loads = loads;
    }

    public String getCommodity() {
        return commodity;
    }

    public void setCommodity(String commodity) {
        this.commodity = commodity;
    }

    public String getPostedTime() {
        return postedTime;
    }

    public void setPostedTime(String postedTime) {
        this.postedTime = postedTime;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getTimeWindow() {
        return timeWindow;
    }

    public void setTimeWindow(String timeWindow) {
        this.timeWindow = timeWindow;
    }

    public String getRate() {
        return rate;
    }

    public void setRate(String rate) {
        this.rate = rate;
    }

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

    public String getOlNumber() {
        return olNumber;
    }

    public void setOlNumber(String olNumber) {
        this.olNumber = olNumber;
    }

    public boolean isNoNeedOLNumber() {
        return noNeedOLNumber;
    }

    public void setNoNeedOLNumber(boolean noNeedOLNumber) {
        this.noNeedOLNumber = noNeedOLNumber;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getFromLocationName() {
        return fromLocationName;
    }

    public void setFromLocationName(String fromLocationName) {
        this.fromLocationName = fromLocationName;
    }

    public String getToLocationName() {
        return toLocationName;
    }

    public void setToLocationName(String toLocationName) {
        this.toLocationName = toLocationName;
    }

    /**
     * Values set through these comodity accessors are lost when the model goes through a Parcel,
     * because writeToParcel skips these fields.
     */
    public String getComodityTitle() {
        return comodityTitle;
    }

    public void setComodityTitle(String comodityTitle) {
        this.comodityTitle = comodityTitle;
    }

    public String getComodityFactor() {
        return comodityFactor;
    }

    public void setComodityFactor(String comodityFactor) {
        this.comodityFactor = comodityFactor;
    }

    public String getComodityId() {
        return comodityId;
    }

    public void setComodityId(String comodityId) {
        this.comodityId = comodityId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pickUpDate);
        dest.writeString(this.miles);
        dest.writeString(this.fromCityName);
        dest.writeString(this.toCityName);
        dest.writeString(this.fromAddress);
        dest.writeString(this.toAddress);
        dest.writeString(this.loads);
        dest.writeString(this.commodity);
        dest.writeString(this.postedTime);
        dest.writeString(this.unit);
        dest.writeString(this.timeWindow);
        dest.writeString(this.rate);
        dest.writeByte(this.ticketImageRequired ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pickUpImageRequired ? (byte) 1 : (byte) 0);
        // olNumber sits between the second and third flag bytes, and the constructor reads it at
        // that same point.
        dest.writeString(this.olNumber);
        dest.writeByte(this.noNeedOLNumber ? (byte) 1 : (byte) 0);
        dest.writeString(this.orderStatus);
        dest.writeString(this.reason);
        dest.writeString(this.fromLocationName);
        dest.writeString(this.toLocationName);
    }


}
