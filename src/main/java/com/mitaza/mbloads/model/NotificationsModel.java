/*
 * Holds one notification as five strings and passes it between Android components as a Parcelable.
 * CREATOR rebuilds an instance by calling the Parcel constructor. That constructor reads notifyId,
 * objectType, objectId, date and notifyText in the same order writeToParcel writes them, because a
 * Parcel keeps values by position only.
 */
package com.mitaza.mbloads.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationsModel implements Parcelable {
    private String notifyId="";
    private String objectType="";
    private String objectId="";
    private String date="";
    private String notifyText="";



    /**
     * Overwrites the "" initializers with what was written, so a null written for any field comes
     * back as null.
     */
    protected NotificationsModel(Parcel in) {
        notifyId = in.readString();
        objectType = in.readString();
        objectId = in.readString();
        date = in.readString();
        notifyText = in.readString();
    }

    /**
     * Leaves all five fields at "" so callers can fill them through the setters.
     */
    public NotificationsModel() {

    }

    public static final Creator<NotificationsModel> CREATOR = new Creator<NotificationsModel>() {
        @Override
        public NotificationsModel createFromParcel(Parcel in) {
            return new NotificationsModel(in);
        }

        @Override
        public NotificationsModel[] newArray(int size) {
            return new NotificationsModel[size];
        }
    };

    public String getNotifyId() {
        return notifyId;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getDate() {
        return date;
    }

    public String getNotifyText() {
        return notifyText;
    }

    public void setNotifyId(String notifyId) {
        this.notifyId = notifyId;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setNotifyText(String notifyText) {
        this.notifyText = notifyText;
    }

    /**
     * Returns 0 because only strings are written, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(notifyId);
        parcel.writeString(objectType);
        parcel.writeString(objectId);
        parcel.writeString(date);
        parcel.writeString(notifyText);
    }
}
