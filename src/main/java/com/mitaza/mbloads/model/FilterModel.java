/*
 * Carries filter settings (a from and to day and month, a commodity id, a driver id and from and
 * to cities) and implements Parcelable so a filter can be passed in an Intent or Bundle.
 * writeToParcel writes the eight strings in one fixed order, and the Parcel constructor reads them
 * back in that same order. A filter built with the no-arg constructor starts with every field
 * empty.
 */
package com.mitaza.mbloads.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FilterModel implements Parcelable
{
	/**
	 * Required by Parcelable: the framework calls createFromParcel to rebuild a FilterModel and
	 * newArray to size typed arrays.
	 */
	public static final Creator<FilterModel> CREATOR = new Creator<FilterModel>()
	{
		@Override
		public FilterModel createFromParcel(Parcel in)
		{
			return new FilterModel(in);
		}

		@Override
		public FilterModel[] newArray(int size)
		{
			return new FilterModel[size];
		}
	};
	private String fromDate = "", fromMonth = "", toDate = "", toMonth = "", commodityId = "", driverId = "", fromCity = "", toCity = "";

	public FilterModel()
	{
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Adding or reordering a
	 * field in one method but not the other shifts every later value into the wrong field.
	 */
	protected FilterModel(Parcel in)
	{
		fromDate = in.readString();
		fromMonth = in.readString();
		toDate = in.readString();
		toMonth = in.readString();
		commodityId = in.readString();
		driverId = in.readString();
		fromCity = in.readString();
		toCity = in.readString();
	}

	/**
	 * Zero, because the parcel carries only strings and no file descriptors.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	public String getCommodityId()
	{
		return commodityId;
	}

	public String getDriverId()
	{
		return driverId;
	}

	public String getFromCity()
	{
		return fromCity;
	}

	public String getFromDate()
	{
		return fromDate;
	}

	public String getFromMonth()
	{
		return fromMonth;
	}

	public String getToCity()
	{
		return toCity;
	}

	public String getToDate()
	{
		return toDate;
	}

	public String getToMonth()
	{
		return toMonth;
	}

	public void setCommodityId(String commodityId)
	{
		this.commodityId = commodityId;
	}

	public void setDriverId(String driverId)
	{
		this.driverId = driverId;
	}

	public void setFromCity(String fromCity)
	{
		this.fromCity = fromCity;
	}

	public void setFromDate(String fromDate)
	{
		this.fromDate = fromDate;
	}

	public void setFromMonth(String fromMonth)
	{
		this.fromMonth = fromMonth;
	}

	public void setToCity(String toCity)
	{
		this.toCity = toCity;
	}

	public void setToDate(String toDate)
	{
		this.toDate = toDate;
	}

	public void setToMonth(String toMonth)
	{
		this.toMonth = toMonth;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(fromDate);
		dest.writeString(fromMonth);
		dest.writeString(toDate);
		dest.writeString(toMonth);
		dest.writeString(commodityId);
		dest.writeString(driverId);
		dest.writeString(fromCity);
		dest.writeString(toCity);
	}
}
