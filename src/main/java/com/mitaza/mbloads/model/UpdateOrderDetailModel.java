/*
 * Holds the fields of one order update as strings: status, reason, quantities, ticket number and
 * image references. Callers fill it through setters and read it back through getters, and no
 * method checks or converts any value.
 */
package com.mitaza.mbloads.model;

public class UpdateOrderDetailModel {

    /**
     * Every field starts as an empty string, so a getter returns null only after its setter was
     * given null.
     */
    private String orderId = "";
    private String orderStatus = "";
    private String reasonId = "";
    private String otherReason = "";
    private String pickupImage = "";
    private String ticketImage = "";
    private String deliveredQuantity = "";
    private String ticketNo = "";
    /**
     * Kept apart from deliveredQuantity; both are plain strings, so any numeric parsing or
     * agreement between them is left to callers.
     */
    private String calculatedquantity = "";

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getReasonId() {
        return reasonId;
    }

    public void setReasonId(String reasonId) {
        this.reasonId = reasonId;
    }

    public String getOtherReason() {
        return otherReason;
    }

    public void setOtherReason(String otherReason) {
        this.otherReason = otherReason;
    }

    public String getTicketImage() {
        return ticketImage;
    }

    public void setTicketImage(String ticketImage) {
        this.ticketImage = ticketImage;
    }

    public String getPickupImage() {
        return pickupImage;
    }

    public void setPickupImage(String pickupImage) {
        this.pickupImage = pickupImage;
    }

    public String getDeliveredQuantity() {
        return deliveredQuantity;
    }

    public void setDeliveredQuantity(String deliveredQuantity) {
        this.deliveredQuantity = deliveredQuantity;
    }

    public String getTicketNo() {
        return ticketNo;
    }

    public void setTicketNo(String ticketNo) {
        this.ticketNo = ticketNo;
    }

    public String getCalculatedquantity() {
        return calculatedquantity;
    }

    public void setCalculatedquantity(String calculatedquantity) {
        this.calculatedquantity = calculatedquantity;
    }

    /**
     * Declared after the other accessors but works like them, also starting as an empty string.
     */
    private String image = "";

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
