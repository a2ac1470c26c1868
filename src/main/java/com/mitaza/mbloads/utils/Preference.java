/*
 * Stores the signed-in user's session and settings in one private SharedPreferences file named by
 * R.string.pref_name. Each setter writes one key through its own editor and apply(), so a new
 * value is visible to the getters at once and reaches disk in the background. Getters supply the
 * defaults at read time rather than seeding the file, so clearAllPreferenceData() returns every
 * value to its default. Instances built on the same file name read and write the same stored data.
 */
package com.mitaza.mbloads.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitaza.mbloads.R;

/**
 * The signed-in user's session and settings, kept in SharedPreferences so they survive a restart.
 * Strings are never null: they read "" until set, except the notification count, which reads
 * Constants.NOTIFICATION_COUNT ("0"). Booleans read false until set.
 */
public class Preference {

    /**
     * These key texts are what is saved on the device; renaming one leaves values saved under the
     * old name unreachable.
     */
    private static final String KEY_TOKEN = "token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_ROLE = "role";
    private static final String KEY_UPDATE_PROFILE = "update_profile";
    private static final String KEY_NOTIFICATION_COUNT = "notification_count";
    private static final String KEY_ALERT_ENABLED = "alert_enabled";
    private static final String KEY_PUSH_ENABLED = "push_enabled";
    private static final String KEY_TEXT_ENABLED = "text_enabled";
    private static final String KEY_EMAIL_ENABLED = "email_enabled";
    private static final String KEY_IS_DRIVER = "is_driver";
    private static final String KEY_USER_PERMISSIONS = "user_permissions";

    /**
     * Obtained once in the constructor; the framework caches it per file name, so reads here come
     * from memory.
     */
    private SharedPreferences sharedPreferences;

    public Preference(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getString(R.string.pref_name), Context.MODE_PRIVATE);
    }

    /**
     * A null put removes the key, so a stored value is never null.
     */
    private String getString(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    private void putString(String key, String value) {
        // apply() updates memory at once and writes to disk in the background without reporting
        // failure; commit() would block and return a success flag.
        sharedPreferences.edit().putString(key, value).apply();
    }

    private void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public String getToken() {
        return getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        putString(KEY_TOKEN, token);
    }

    public String getUserId() {
        return getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        putString(KEY_USER_ID, userId);
    }

    public String getUserName() {
        return getString(KEY_USER_NAME, "");
    }

    public void setUserName(String userName) {
        putString(KEY_USER_NAME, userName);
    }

    public String getAvatar() {
        return getString(KEY_AVATAR, "");
    }

    public void setAvatar(String avatar) {
        putString(KEY_AVATAR, avatar);
    }

    public String getRole() {
        return getString(KEY_ROLE, "");
    }

    public void setRole(String role) {
        putString(KEY_ROLE, role);
    }

    /**
     * "1" (Constants.USER_PROFILE_COMPLETE_STATUS) while the profile still has to be completed.
     */
    public String getUpdateProfile() {
        return getString(KEY_UPDATE_PROFILE, "");
    }

    /**
     * Paired with getUpdateProfile; storing null removes the key, so the getter returns "" again.
     */
    public void setUUpdateProfile(String updateProfile) {
        putString(KEY_UPDATE_PROFILE, updateProfile);
    }

    public String getNotificationCount() {
        // Defaults to Constants.NOTIFICATION_COUNT rather than "", so a caller parsing the count
        // as a number gets a value before any count is stored.
        return getString(KEY_NOTIFICATION_COUNT, Constants.NOTIFICATION_COUNT);
    }

    public void setNotificationCount(String notificationCount) {
        putString(KEY_NOTIFICATION_COUNT, notificationCount);
    }

    public boolean isAlertEnabled() {
        // Each of the four channel flags reads false until its setter has run once, so a fresh
        // install starts with alert, push, text and email all off.
        return sharedPreferences.getBoolean(KEY_ALERT_ENABLED, false);
    }

    public void setAlertEnabled(boolean alertEnabled) {
        putBoolean(KEY_ALERT_ENABLED, alertEnabled);
    }

    public boolean isPushEnabled() {
        return sharedPreferences.getBoolean(KEY_PUSH_ENABLED, false);
    }

    public void setPushEnabled(boolean pushEnabled) {
        putBoolean(KEY_PUSH_ENABLED, pushEnabled);
    }

    public boolean isTextEnabled() {
        return sharedPreferences.getBoolean(KEY_TEXT_ENABLED, false);
    }

    public void setTextEnabled(boolean textEnabled) {
        putBoolean(KEY_TEXT_ENABLED, textEnabled);
    }

    public boolean isEmailEnabled() {
        return sharedPreferences.getBoolean(KEY_EMAIL_ENABLED, false);
    }

    public void setEmailEnabled(boolean emailEnabled) {
        putBoolean(KEY_EMAIL_ENABLED, emailEnabled);
    }

    /**
     * Backs MbLoads.isDriver(), so the role flag outlives the process.
     */
    public boolean isDriver() {
        return sharedPreferences.getBoolean(KEY_IS_DRIVER, false);
    }

    public void setDriver(boolean isDriver) {
        putBoolean(KEY_IS_DRIVER, isDriver);
    }

    /**
     * Backs MbLoads.getUserPermissions(): the permission list as a JSON array text, "" when unset.
     */
    public String getUserPermissions() {
        return getString(KEY_USER_PERMISSIONS, "");
    }

    public void setUserPermissions(String userPermissions) {
        // The text is stored exactly as given, with no parsing or check that it is a JSON array.
        putString(KEY_USER_PERMISSIONS, userPermissions);
    }

    /**
     * Removes every stored value (logout); the getters then return their defaults.
     */
    public void clearAllPreferenceData() {
        // Clears the whole file in one apply(), including any key not declared in this class.
        sharedPreferences.edit().clear().apply();
    }
}
