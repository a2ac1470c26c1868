/*
 * Holds one report-card record for a month: name and images, three rank values, a commitment
 * figure, totals for miles, earnings and loads, and a page count. Every field except totalPage is
 * a String that starts as "". Numeric-looking values such as ranks or a decimal commitment are
 * kept as text and never computed here.
 */
package com.mitaza.mbloads.model;

public class MyReportCardModel {


    /**
     * blurImage :
     * milesRank : 2
     * hauledRank : 2
     * deliveryRank : 1
     * commitment : 33.33
     * milesClocked : 100
     * loadCommitted : 1
     * loadDelivered : 1
     * monthYear : Mar 2018
     */

    private String name="";
    private String avatar="";
    private String blurImage="";
    private String milesRank="";
    private String hauledRank="";
    private String deliveryRank="";
    private String commitment="";
    private String milesClocked="";
    private String totalEarning="";
    private String loadCommitted="";
    private String loadDelivered="";
    private String monthYear="";
    /**
     * The only int field, starting at 0. It is not among the sample keys above, and neither are
     * name, avatar or totalEarning.
     */
    private int totalPage=0;

    public String getAvatar() {
        return avatar;
    }

    public String getBlurImage() {
        return blurImage;
    }

    /**
     * Returned as stored. A value like "33.33" keeps its decimals as characters, and turning it
     * into a number is left to the caller.
     */
    public String getCommitment() {
        return commitment;
    }

    public String getDeliveryRank() {
        return deliveryRank;
    }

    public String getHauledRank() {
        return hauledRank;
    }

    public String getLoadCommitted() {
        return loadCommitted;
    }

    public String getLoadDelivered() {
        return loadDelivered;
    }

    public String getMilesClocked() {
        return milesClocked;
    }

    public String getMilesRank() {
        return milesRank;
    }

    public String getMonthYear() {
        return monthYear;
    }

    public String getName() {
        return name;
    }

    /**
     * An object that was never filled reports 0 here rather than "", because this is the class's
     * only numeric field.
     */
    public int getTotalPage() {
        return totalPage;
    }

    /**
     * Earnings are text, so summing across records requires parsing each value.
     */
    public String getTotalEarning() {
        return totalEarning;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setBlurImage(String blurImage) {
        this.blurImage = blurImage;
    }

    public void setCommitment(String commitment) {
        this.commitment = commitment;
    }

    public void setDeliveryRank(String deliveryRank) {
        this.deliveryRank = deliveryRank;
    }

    public void setHauledRank(String hauledRank) {
        this.hauledRank = hauledRank;
    }

    public void setLoadCommitted(String loadCommitted) {
        this.loadCommitted = loadCommitted;
    }

    public void setLoadDelivered(String loadDelivered) {
        this.loadDelivered = loadDelivered;
    }

    public void setMilesClocked(String milesClocked) {
        this.milesClocked = milesClocked;
    }

    public void setMilesRank(String milesRank) {
        this.milesRank = milesRank;
    }

    public void setMonthYear(String monthYear) {
        this.monthYear = monthYear;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTotalEarning(String totalEarning) {
        this.totalEarning = totalEarning;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }
}
