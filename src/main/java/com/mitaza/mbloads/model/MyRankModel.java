/*
 * Holds one rank summary entry: miles, a date and load counts, all stored as strings that start as
 * "".
 */
package com.mitaza.mbloads.model;

public class MyRankModel {


    /**
     * miles : 1148
     * date : 23 Jun 2016
     * loadCommited : 5
     * loadHauled : 4
     */

    private String miles="";
    private String date="";
    private String loadCommited="";
    private String loadHauled="";

    /**
     * Returns the date exactly as stored, with no parsing or formatting, so its format is whatever
     * the setter received.
     */
    public String getDate() {
        return date;
    }

    public String getLoadCommited() {
        return loadCommited;
    }

    public String getLoadHauled() {
        return loadHauled;
    }

    public String getMiles() {
        return miles;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLoadCommited(String loadCommited) {
        this.loadCommited = loadCommited;
    }

    public void setLoadHauled(String loadHauled) {
        this.loadHauled = loadHauled;
    }

    public void setMiles(String miles) {
        this.miles = miles;
    }
}
