/*
 * Holds registration data as sixteen strings and two ints and makes it Parcelable. writeToParcel
 * and the Parcel constructor share one sequence: eight strings, then avatar, then seven more
 * strings, then the ints text and email. CREATOR connects the constructor to Android's
 * unparceling. avatar is declared near the end but travels ninth, so both methods must follow the
 * parcel sequence, not the declaration order.
 */
package com.mitaza.mbloads.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RegistrationModel implements Parcelable {
    /**
     * Android looks up this static field by name. createFromParcel calls the protected
     * constructor, and newArray allocates an array of nulls of the given size.
     */
    public static final Parcelable.Creator<RegistrationModel> CREATOR = new Parcelable.Creator<RegistrationModel>() {
        public RegistrationModel createFromParcel(Parcel source) {
            return new RegistrationModel(source);
        }

        public RegistrationModel[] newArray(int size) {
            return (new RegistrationModel[size]);
        }
    };
    /**
     * String fields start as "", so getters on a model built with the no-argument constructor
     * return empty strings rather than null.
     */
    private String buisnessName = "";
    private String haulerId = "";
    private String name = "";
    private String emailId = "";
    private String contactNumber = "";
    private String policyName = "";
    private String policyNumber = "";
    private String policyExpDate = "";
    private String genralExpDate = "";
    private String autoExpDate = "";
    private String cargoExpDate = "";
    private String alternatecontactNumber = "";
    private String primaryTrailerType = "";
    private String autoTrailerType = "";
    private String parkingAddress = "";
    private String avatar = "";
    /**
     * The int fields default to 0 and are the last two values in the Parcel, written with
     * writeInt.
     */
    private int text;
    private int email;

    /**
     * Used when the registration form is filled through setters; unset fields keep their defaults.
     */
    public RegistrationModel() {
    }

    /**
     * Reads each value in the exact position writeToParcel wrote it, overwriting the defaults.
     * Values carry no names in a Parcel, so a misplaced read silently assigns the wrong data. For
     * example, reading avatar after parkingAddress would load genralExpDate's value into avatar.
     */
    protected RegistrationModel(Parcel in) {
        this.buisnessName = in.readString();
        this.haulerId = in.readString();
        this.name = in.readString();
        this.emailId = in.readString();
        this.contactNumber = in.readString();
        this.policyName = in.readString();
        this.policyNumber = in.readString();
        this.policyExpDate = in.readString();
        // avatar is read ninth, right after policyExpDate, which matches its place in
        // writeToParcel.
        this.avatar = in.readString();
        this.genralExpDate = in.readString();
        this.autoExpDate = in.readString();
        this.cargoExpDate = in.readString();
        this.alternatecontactNumber = in.readString();
        this.primaryTrailerType = in.readString();
        this.autoTrailerType = in.readString();
        this.parkingAddress = in.readString();
        // The ints come last. Each readInt must line up with a writeInt at the same position.
        this.text = in.readInt();
        this.email = in.readInt();
    }

    public String getBuisnessName() {
        return buisnessName;
    }

    public void setBuisnessName(String buisnessName) {
        this.buisnessName = buisnessName;
    }

    public String getHaulerId() {
        return haulerId;
    }

    public void setHaulerId(String haulerId) {
        this.haulerId = haulerId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public String getPolicyExpDate() {
        return policyExpDate;
    }

    public void setPolicyExpDate(String policyExpDate) {
        this.policyExpDate = policyExpDate;
    }

    public String getGenralExpDate() {
        return genralExpDate;
    }

    public void setGenralExpDate(String genralExpDate) {
        this.genralExpDate = genralExpDate;
    }

    public String getAutoExpDate() {
        return autoExpDate;
    }

    public void setAutoExpDate(String autoExpDate) {
        this.autoExpDate = autoExpDate;
    }

    public String getCargoExpDate() {
        return cargoExpDate;
    }

    public void setCargoExpDate(String cargoExpDate) {
        this.cargoExpDate = cargoExpDate;
    }

    public String getAlternatecontactNumber() {
        return alternatecontactNumber;
    }

    public void setAlternatecontactNumber(String alternatecontactNumber) {
        this.alternatecontactNumber = alternatecontactNumber;
    }

    public String getPrimaryTrailerType() {
        return primaryTrailerType;
    }

    public void setPrimaryTrailerType(String primaryTrailerType) {
        this.primaryTrailerType = primaryTrailerType;
    }

    public String getAutoTrailerType() {
        return autoTrailerType;
    }

    public void setAutoTrailerType(String autoTrailerType) {
        this.autoTrailerType = autoTrailerType;
    }

    public String getParkingAddress() {
        return parkingAddress;
    }

    public void setParkingAddress(String parkingAddress) {
        this.parkingAddress = parkingAddress;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getText() {
        return text;
    }

    public void setText(int text) {
        this.text = text;
    }

    public int getEmail() {
        return email;
    }

    public void setEmail(int email) {
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.buisnessName);
        dest.writeString(this.haulerId);
        dest.writeString(this.name);
        dest.writeString(this.emailId);
        dest.writeString(this.contactNumber);
        dest.writeString(this.policyName);
        dest.writeString(this.policyNumber);
        dest.writeString(this.policyExpDate);
        dest.writeString(this.avatar);
        dest.writeString(this.genralExpDate);
        dest.writeString(this.autoExpDate);
        dest.writeString(this.cargoExpDate);
        dest.writeString(this.alternatecontactNumber);
        dest.writeString(this.primaryTrailerType);
        dest.writeString(this.autoTrailerType);
        dest.writeString(this.parkingAddress);
        dest.writeInt(this.text);
        dest.writeInt(this.email);
    }
}
