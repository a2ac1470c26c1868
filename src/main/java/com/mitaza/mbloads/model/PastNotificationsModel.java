/*
 * Wraps one notification string, which starts as "" so the getter never returns null until a
 * setter changes it.
 */
package com.mitaza.mbloads.model;

public class PastNotificationsModel {
    private String pastNotification = "";

    public String getPastNotification() {
        return pastNotification;
    }

    public void setPastNotification(String pastNotification) {
        this.pastNotification = pastNotification;
    }
}
