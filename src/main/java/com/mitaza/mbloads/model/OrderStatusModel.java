/*
 * Pairs a status name with a list of NameIdModel reasons, starting as "" and an empty list.
 */
package com.mitaza.mbloads.model;

import java.util.ArrayList;

public class OrderStatusModel {
    private String name = "";
    private ArrayList<NameIdModel> reasonList = new ArrayList<>();


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the stored list itself, so any changes made through it change this model.
     */
    public ArrayList<NameIdModel> getReasonList() {
        return reasonList;
    }

    public void setReasonList(ArrayList<NameIdModel> reasonList) {
        this.reasonList = reasonList;
    }

}
