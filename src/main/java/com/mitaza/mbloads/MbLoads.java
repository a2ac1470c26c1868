package com.mitaza.mbloads;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import com.mitaza.mbloads.utils.Preference;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The application object. It holds the one Preference, the image loader with its display options,
 * the user's role flag and permissions (both kept in Preference, so they survive a restart) and
 * the in-memory count of new messages.
 */
public class MbLoads extends Application {

    private Preference preference;
    private ImageLoader imageLoader;
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions imageOptionsProfileNReportCard;
    private int newMessageCount;

    @Override
    public void onCreate() {
        super.onCreate();
        preference = new Preference(this);

        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(this));

        // Avatars, thumbnails and ticket images
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_image)
                .showImageForEmptyUri(R.drawable.img_default_profile)
                .showImageOnFail(R.drawable.img_default_profile)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // The cover image of the report card
        imageOptionsProfileNReportCard = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_default_image)
                .showImageForEmptyUri(R.drawable.ic_default_image)
                .showImageOnFail(R.drawable.ic_default_image)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    public Preference getPreference() {
        return preference;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public DisplayImageOptions getImageOptions() {
        return imageOptions;
    }

    public DisplayImageOptions getImageOptionsProfileNReportCard() {
        return imageOptionsProfileNReportCard;
    }

    public boolean isDriver() {
        return preference.isDriver();
    }

    public void setIsDriver(boolean isDriver) {
        preference.setDriver(isDriver);
    }

    /**
     * The permissions last stored by Utils.isUserPermissionsChanged, e.g. "accept_load" and
     * "view_rate". Empty, never null, when none are stored.
     */
    public ArrayList<String> getUserPermissions() {
        ArrayList<String> userPermissions = new ArrayList<>();
        String storedPermissions = preference.getUserPermissions();
        if (!TextUtils.isEmpty(storedPermissions)) {
            try {
                JSONArray permissionsArray = new JSONArray(storedPermissions);
                for (int i = 0; i < permissionsArray.length(); i++) {
                    userPermissions.add(permissionsArray.optString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userPermissions;
    }

    public void setUserPermissions(ArrayList<String> userPermissions) {
        preference.setUserPermissions(new JSONArray(userPermissions).toString());
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void setNewMessageCount(int newMessageCount) {
        this.newMessageCount = newMessageCount;
    }

    /**
     * The most accurate last known fix of the enabled location providers, or null when none has
     * one (or location access is not granted).
     */
    public Location getCurrentLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location bestLocation = null;
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (bestLocation == null || location.getAccuracy() < bestLocation.getAccuracy())) {
                    bestLocation = location;
                }
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return bestLocation;
    }
}
