/*
 * Holds profile data, mostly strings plus three flags and two int fields, and makes it Parcelable
 * so it can be passed between Android components. writeToParcel writes fourteen strings, three
 * flag bytes, seven more strings, two ints and two final strings. The Parcel constructor, reached
 * through CREATOR, reads that same sequence back. The sequence differs from the field declaration
 * order, so a new field must be placed at the same position in both methods, not just declared.
 */
package com.mitaza.mbloads.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ProfileUpdateRequestResponseModel implements Parcelable {
    /**
     * Android finds this static field by name to unparcel the class. createFromParcel delegates to
     * the protected constructor, and newArray returns an array whose slots are all null.
     */
    public static final Parcelable.Creator<ProfileUpdateRequestResponseModel> CREATOR = new Parcelable.Creator<ProfileUpdateRequestResponseModel>() {
        public ProfileUpdateRequestResponseModel createFromParcel(Parcel source) {
            return new ProfileUpdateRequestResponseModel(source);
        }

        public ProfileUpdateRequestResponseModel[] newArray(int size) {
            return (new ProfileUpdateRequestResponseModel[size]);
        }
    };
    /**
     * String fields start as "", so a model built with the no-argument constructor returns empty
     * strings, not null, until a setter or the Parcel constructor replaces them.
     */
    private String buisnessName = "";
    private String genralExpDate = "";
    private String autoExpDate = "";
    private String cargoExpDate = "";
    private String alternatecontactNumber = "";
    private String primaryTrailerType = "";
    private String autoTrailerType = "";
    private String parkingAddress = "";
    /**
     * text and email are plain ints that default to 0. They travel as four-byte values through
     * writeInt and readInt, not as flag bytes.
     */
    private int text;
    private int email;
    private String policyName = "";
    private String policyNo = "";
    private String haulerId = "";
    private String name = "";
    private String contactNumber = "";
    private String dateOfBirth = "";
    private String gender = "";
    private String address = "";
    private String avatar = "";
    private String blurImage = "";
    private String coverImage = "";
    private String emergencyContactNumber = "";
    private String emailId = "";
    private String numberOfDrivers = "";
    private String contractorName = "";
    /**
     * These booleans default to false and are carried as one byte each. Their setters are named
     * setIsX, while their getters reuse the field names.
     */
    private boolean isCanAcceptLoad;
    private boolean isActive;
    private boolean isCanSeeRate;

    /**
     * Used when the profile is filled through setters, leaving every unset field at its default.
     */
    public ProfileUpdateRequestResponseModel() {
    }

    /**
     * Reads values positionally, in the sequence writeToParcel wrote them. The three flag bytes
     * sit between contractorName and genralExpDate, so moving any read shifts every later field.
     * For example, reading genralExpDate before the flags would treat the flag bytes as the start
     * of a string.
     */
    protected ProfileUpdateRequestResponseModel(Parcel in) {
        this.buisnessName = in.readString();
        this.haulerId = in.readString();
        this.name = in.readString();
        this.contactNumber = in.readString();
        this.dateOfBirth = in.readString();
        this.gender = in.readString();
        this.address = in.readString();
        this.avatar = in.readString();
        this.blurImage = in.readString();
        this.coverImage = in.readString();
        this.emergencyContactNumber = in.readString();
        this.emailId = in.readString();
        this.numberOfDrivers = in.readString();
        this.contractorName = in.readString();
        // A nonzero byte means true, mirroring the 1 written for true.
        this.isCanAcceptLoad = in.readByte() != 0;
        this.isActive = in.readByte() != 0;
        this.isCanSeeRate = in.readByte() != 0;
        // These seven strings follow the flags in the same order as the writes that follow the
        // flag bytes in writeToParcel.
        this.genralExpDate = in.readString();
        this.autoExpDate = in.readString();
        this.cargoExpDate = in.readString();
        this.alternatecontactNumber = in.readString();
        this.primaryTrailerType = in.readString();
        this.autoTrailerType = in.readString();
        this.parkingAddress = in.readString();
        // Each readInt consumes one int value, so these two reads must stay paired with the two
        // writeInt calls at the same position.
        this.text = in.readInt();
        this.email = in.readInt();
        // The policy strings are read last because they are written last.
        this.policyName = in.readString();
        this.policyNo = in.readString();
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

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getPolicyNo() {
        return policyNo;
    }

    public void setPolicyNo(String policyNo) {
        this.policyNo = policyNo;
    }

    public String getBuisnessName() {
        return buisnessName;
    }

    public void setBuisnessName(String buisnessName) {
        this.buisnessName = buisnessName;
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

    public String getContactNumber() {
        return contactNumber;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBlurImage() {
        return blurImage;
    }

    public void setBlurImage(String blurImage) {
        this.blurImage = blurImage;
    }

    public String getCoverImage() {
        return coverImage;
    }

    public void setCoverImage(String coverImage) {
        this.coverImage = coverImage;
    }

    public String getEmergencyContactNumber() {
        return emergencyContactNumber;
    }

    public void setEmergencyContactNumber(String emergencyContactNumber) {
        this.emergencyContactNumber = emergencyContactNumber;
    }

    public String getEmailId() {
        return emailId;
    }

    public void setEmailId(String emailId) {
        this.emailId = emailId;
    }

    public String getNumberOfDrivers() {
        return numberOfDrivers;
    }

    public void setNumberOfDrivers(String numberOfDrivers) {
        this.numberOfDrivers = numberOfDrivers;
    }

    public String getContractorName() {
        return contractorName;
    }

    public void setContractorName(String contractorName) {
        this.contractorName = contractorName;
    }

    /**
     * The getter returns the raw field, so it reports false for any instance where the flag was
     * never set or was unparcelled from a 0 byte.
     */
    public boolean isCanAcceptLoad() {
        return isCanAcceptLoad;
    }

    public void setIsCanAcceptLoad(boolean isCanAcceptLoad) {
        this.isCanAcceptLoad = isCanAcceptLoad;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isCanSeeRate() {
        return isCanSeeRate;
    }

    public void setIsCanSeeRate(boolean isCanSeeRate) {
        this.isCanSeeRate = isCanSeeRate;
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
        dest.writeString(this.contactNumber);
        dest.writeString(this.dateOfBirth);
        dest.writeString(this.gender);
        dest.writeString(this.address);
        dest.writeString(this.avatar);
        dest.writeString(this.blurImage);
        dest.writeString(this.coverImage);
        dest.writeString(this.emergencyContactNumber);
        dest.writeString(this.emailId);
        dest.writeString(this.numberOfDrivers);
        dest.writeString(this.contractorName);
        // Writes 1 for true and 0 for false; the constructor treats any nonzero byte as true.
        dest.writeByte(this.isCanAcceptLoad ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isActive ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isCanSeeRate ? (byte) 1 : (byte) 0);
        dest.writeString(this.genralExpDate);
        dest.writeString(this.autoExpDate);
        dest.writeString(this.cargoExpDate);
        dest.writeString(this.alternatecontactNumber);
        dest.writeString(this.primaryTrailerType);
        dest.writeString(this.autoTrailerType);
        dest.writeString(this.parkingAddress);
        // These are written after parkingAddress and before policyName, the same position where
        // the constructor reads them.
        dest.writeInt(this.text);
        dest.writeInt(this.email);
        dest.writeString(this.policyName);
        dest.writeString(this.policyNo);
    }
}
