/*
 * Holds one driver's leaderboard row, with every figure, including rank and miles, kept as a
 * String.
 */
package com.mitaza.mbloads.model;

public class LeaderBoardModel {


    /**
     * rank : 2
     * driverId : 5
     * miles : 1013
     * commitments : 4
     * missedLoads : 1
     * deliveredLoads : 3
     * loadsCommited : 5
     * driverAvatar :
     */
    private String rank="";
    private String miles="";
    private String driverId="";
    /**
     * driverName is not in the sample above but is handled like the rest. All nine fields start as
     * "", so getters return "" rather than null until a setter runs.
     */
    private String driverName="";
    private String commitments="";
    private String missedLoads="";
    private String deliveredLoads="";
    private String loadsCommited="";
    private String driverAvatar="";

    public String getCommitments() {
        return commitments;
    }

    public String getDeliveredLoads() {
        return deliveredLoads;
    }

    public String getDriverAvatar() {
        return driverAvatar;
    }

    public String getDriverId() {
        return driverId;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getLoadsCommited() {
        return loadsCommited;
    }

    /**
     * Returns text such as "1013". Sorting these values as strings compares characters, so "1013"
     * would come before "200"; numeric ordering needs the caller to parse first.
     */
    public String getMiles() {
        return miles;
    }

    public void setCommitments(String commitments) {
        this.commitments = commitments;
    }

    public void setDeliveredLoads(String deliveredLoads) {
        this.deliveredLoads = deliveredLoads;
    }

    public void setDriverAvatar(String driverAvatar) {
        this.driverAvatar = driverAvatar;
    }

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setLoadsCommited(String loadsCommited) {
        this.loadsCommited = loadsCommited;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }

    public String getMissedLoads() {
        return missedLoads;
    }

    public void setMissedLoads(String missedLoads) {
        this.missedLoads = missedLoads;
    }

    /**
     * Rank stays as text. An unset row returns "", which will not parse as a number.
     */
    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
}
