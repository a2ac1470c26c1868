/*
 * Plain holder for one alert: a location and its id, a miles value, an alert id and an active
 * flag, each read and written through paired accessors. String fields default to empty rather than
 * null, and isActive defaults to false until set.
 */
package com.mitaza.mbloads.model;

public class AlertModel
{
	private boolean isActive;
	private String miles = "", location = "", locationId = "", alertId = "";

	public String getAlertId()
	{
		return alertId;
	}

	public String getLocation()
	{
		return location;
	}

	public String getLocationId()
	{
		return locationId;
	}

	public String getMiles()
	{
		return miles;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setAlertId(String alertId)
	{
		this.alertId = alertId;
	}

	public void setIsActive(boolean isActive)
	{
		this.isActive = isActive;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public void setLocationId(String locationId)
	{
		this.locationId = locationId;
	}

	public void setMiles(String miles)
	{
		this.miles = miles;
	}


}
