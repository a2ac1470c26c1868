/*
 * Holds one user profile as string fields and passes it between Android components as a
 * Parcelable. Values come in either through the no-argument constructor and the setters, or
 * through CREATOR, which calls the Parcel constructor to read back what writeToParcel wrote. The
 * Parcel constructor and writeToParcel work as a pair. A Parcel stores values by position with no
 * field names, so both must handle the same fields in the same order. Nothing here converts or
 * checks values, so dates, counts and on/off flags all stay as text.
 */
package com.mitaza.mbloads.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GetProfileModel implements Parcelable {

    /**
     * Fields starting at "" make their getters return "" rather than null on an object from the
     * no-argument constructor, until a setter runs. A setter or the parcel can still store null.
     */
    private String id="";
    private String gender="";
    private String name="";
    private String email="";
    private String password="";
    private String contractorId="";
    private String dateOfBirth="";
    private String minimumHaulRequire="";
    private String contactNumber="";
    private String emergencyContactNumber="";
    private String address="";
    private String restPasswordToken="";
    private String appToken="";
    private String deviceId="";
    private String status="";
    private String isAlertEnabled="";
    private String isPushEnabled="";
    private String avatar="";
    private String dateTime="";
    private String numberOfDriver="";
    private String contractorName="";
    private String blurImage="";
    private String buisnessName="";
    private String haulerId="";
    private String genralExpDate="";
    private String autoExpDate="";
    private String cargoExpDate="";
    private String alternatecontactNumber="";
    private String primaryTrailerType="";
    private String autoTrailerType="";
    private String parkingAddress="";
    /**
     * Unlike the fields above, this field, policyName and policyNo have no initializer, so they
     * read as null until they are set or unparceled.
     */
    private String primarySelectedId;

    /**
     * Returns null on a freshly constructed object unless setPolicyName ran, because policyName is
     * declared without a starting value.
     */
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

    /**
     * These fields are declared after the accessors that use them, which Java allows. They are
     * still part of the parcel and are the last two values written and read.
     */
    private String policyName;
    private String policyNo;

    /**
     * Reads fields in exactly the order writeToParcel writes them. That order starts with
     * buisnessName and haulerId, before id, and does not follow the declaration order. If one side
     * gains, loses or reorders a readString, every later field shifts. For example, an extra write
     * between haulerId and id would make id receive that value, gender receive id's value, and so
     * on down to policyNo receiving policyName's. Field initializers run first and are then
     * overwritten, so a null written on the other side comes back here as null.
     */
    protected GetProfileModel(Parcel in) {
        buisnessName = in.readString();
        haulerId = in.readString();
        id = in.readString();
        gender = in.readString();
        name = in.readString();
        email = in.readString();
        password = in.readString();
        contractorId = in.readString();
        dateOfBirth = in.readString();
        minimumHaulRequire = in.readString();
        contactNumber = in.readString();
        emergencyContactNumber = in.readString();
        address = in.readString();
        restPasswordToken = in.readString();
        appToken = in.readString();
        deviceId = in.readString();
        status = in.readString();
        isAlertEnabled = in.readString();
        isPushEnabled = in.readString();
        avatar = in.readString();
        dateTime = in.readString();
        numberOfDriver = in.readString();
        contractorName = in.readString();
        blurImage = in.readString();
        genralExpDate = in.readString();
        autoExpDate = in.readString();
        cargoExpDate = in.readString();
        alternatecontactNumber = in.readString();
        primaryTrailerType = in.readString();
        autoTrailerType = in.readString();
        parkingAddress = in.readString();
        primarySelectedId=in.readString();
        policyName=in.readString();
        policyNo=in.readString();
    }

    /**
     * Leaves every field at its declared default so callers can fill it through the setters.
     */
    public GetProfileModel() {

    }

    /**
     * Android rebuilds instances from a Parcel through this public static field. createFromParcel
     * hands off to the Parcel constructor, so that constructor must stay in step with
     * writeToParcel.
     */
    public static final Creator<GetProfileModel> CREATOR = new Creator<GetProfileModel>() {
        @Override
        public GetProfileModel createFromParcel(Parcel in) {
            return new GetProfileModel(in);
        }

        @Override
        public GetProfileModel[] newArray(int size) {
            return new GetProfileModel[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getGender() {
        return gender;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public String getContractorId() {
        return contractorId;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public String getMinimumHaulRequire() {
        return minimumHaulRequire;
    }

    public String getContactNumber() {
        return contactNumber;
    }

    public String getEmergencyContactNumber() {
        return emergencyContactNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getRestPasswordToken() {
        return restPasswordToken;
    }

    public String getAppToken() {
        return appToken;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The flag is a String, not a boolean, so callers must compare its text. An object that was
     * never set returns "".
     */
    public String getIsAlertEnabled() {
        return isAlertEnabled;
    }

    public String getIsPushEnabled() {
        return isPushEnabled;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getNumberOfDriver() {
        return numberOfDriver;
    }

    public String getContractorName() {
        return contractorName;
    }

    public String getBlurImage() {
        return blurImage;
    }

    public String getBuisnessName() {
        return buisnessName;
    }

    public String getHaulerId() {
        return haulerId;
    }

    public String getGenralExpDate() {
        return genralExpDate;
    }

    public String getAutoExpDate() {
        return autoExpDate;
    }

    public String getCargoExpDate() {
        return cargoExpDate;
    }

    public String getAlternatecontactNumber() {
        return alternatecontactNumber;
    }

    public String getPrimaryTrailerType() {
        return primaryTrailerType;
    }

    public String getAutoTrailerType() {
        return autoTrailerType;
    }

    public String getParkingAddress() {
        return parkingAddress;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setContractorId(String contractorId) {
        this.contractorId = contractorId;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setMinimumHaulRequire(String minimumHaulRequire) {
        this.minimumHaulRequire = minimumHaulRequire;
    }

    public void setContactNumber(String contactNumber) {
        this.contactNumber = contactNumber;
    }

    public void setEmergencyContactNumber(String emergencyContactNumber) {
        this.emergencyContactNumber = emergencyContactNumber;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setRestPasswordToken(String restPasswordToken) {
        this.restPasswordToken = restPasswordToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setIsAlertEnabled(String isAlertEnabled) {
        this.isAlertEnabled = isAlertEnabled;
    }

    public void setIsPushEnabled(String isPushEnabled) {
        this.isPushEnabled = isPushEnabled;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public void setNumberOfDriver(String numberOfDriver) {
        this.numberOfDriver = numberOfDriver;
    }

    public void setContractorName(String contractorName) {
        this.contractorName = contractorName;
    }

    public void setBlurImage(String blurImage) {
        this.blurImage = blurImage;
    }

    public void setBuisnessName(String buisnessName) {
        this.buisnessName = buisnessName;
    }

    public void setHaulerId(String haulerId) {
        this.haulerId = haulerId;
    }

    public void setGenralExpDate(String genralExpDate) {
        this.genralExpDate = genralExpDate;
    }

    public void setAutoExpDate(String autoExpDate) {
        this.autoExpDate = autoExpDate;
    }

    public void setCargoExpDate(String cargoExpDate) {
        this.cargoExpDate = cargoExpDate;
    }

    public void setAlternatecontactNumber(String alternatecontactNumber) {
        this.alternatecontactNumber = alternatecontactNumber;
    }

    public void setPrimaryTrailerType(String primaryTrailerType) {
        this.primaryTrailerType = primaryTrailerType;
    }

    public void setAutoTrailerType(String autoTrailerType) {
        this.autoTrailerType = autoTrailerType;
    }

    public void setParkingAddress(String parkingAddress) {
        this.parkingAddress = parkingAddress;
    }

    /**
     * Can return null, unlike most getters here, because primarySelectedId has no initializer.
     */
    public String getPrimarySelectedId() {
        return primarySelectedId;
    }

    public void setPrimarySelectedId(String primarySelectedId) {
        this.primarySelectedId = primarySelectedId;
    }

    /**
     * Returns 0 because only strings are written. There are no file descriptors that would call
     * for the CONTENTS_FILE_DESCRIPTOR bit.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(buisnessName);
        parcel.writeString(haulerId);
        parcel.writeString(id);
        parcel.writeString(gender);
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(password);
        parcel.writeString(contractorId);
        parcel.writeString(dateOfBirth);
        parcel.writeString(minimumHaulRequire);
        parcel.writeString(contactNumber);
        parcel.writeString(emergencyContactNumber);
        parcel.writeString(address);
        parcel.writeString(restPasswordToken);
        parcel.writeString(appToken);
        parcel.writeString(deviceId);
        parcel.writeString(status);
        parcel.writeString(isAlertEnabled);
        parcel.writeString(isPushEnabled);
        parcel.writeString(avatar);
        parcel.writeString(dateTime);
        parcel.writeString(numberOfDriver);
        parcel.writeString(contractorName);
        parcel.writeString(blurImage);
        parcel.writeString(genralExpDate);
        parcel.writeString(autoExpDate);
        parcel.writeString(cargoExpDate);
        parcel.writeString(alternatecontactNumber);
        parcel.writeString(primaryTrailerType);
        parcel.writeString(autoTrailerType);
        parcel.writeString(parkingAddress);
        // These last three fields may be null. writeString accepts null, and readString returns it
        // as null on the other side.
        parcel.writeString(primarySelectedId);
        parcel.writeString(policyName);
        parcel.writeString(policyNo);
    }
}
