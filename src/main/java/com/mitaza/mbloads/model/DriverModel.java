/*
 * Holds one driver's id, name, profile image and rank as plain strings. Each field is null until
 * its setter runs, and the class only stores and returns values, with no checks or conversion.
 */
package com.mitaza.mbloads.model;

/**
 * A contractor's driver as listed by WSGetDrivers.
 */
public class DriverModel {
    private String id;
    private String name;
    private String profileImage;
    private String rank;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The avatar URL.
     */
    public String getProfileImage() {
        return profileImage;
    }

    public String getRank() {
        return rank;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setProfileImage(String profileImage) {
        this.profileImage = profileImage;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
}
