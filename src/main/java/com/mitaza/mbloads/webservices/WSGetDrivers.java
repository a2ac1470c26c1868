/*
 * Loads one page of the driver list. executeService posts token, role and the page value.
 * parseResponse keeps status, code, message, total_page and one DriverModel per row, holding id,
 * name, image and rank. getTotalPage exposes the page count from the reply, so the page argument
 * can be kept within range.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.DriverModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetDrivers {
	private ArrayList<DriverModel> driverList;
	private int status, code;
	private String message;
	/**
	 * Starts at 0, and a parsed reply without "total_page" sets it back to 0 because optInt falls
	 * back to 0.
	 */
	private int totalPage = 0;

	private Context mContext;
	
	public WSGetDrivers(Context context) {
		mContext = context;
	}

	private RequestBody generateGetDriversRequest(String page) {
		Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();

		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
		formEncodingBuilder.add("token", preference.getToken());
		formEncodingBuilder.add("role", preference.getRole());
		formEncodingBuilder.add("page", page);

		return formEncodingBuilder.build();
	}

	/**
	 * Null or blank text is ignored; a JSON error is printed, and fields set before it keep their
	 * values.
	 */
	private void parseResponse(String response) {
		if (response != null && response.toString().trim().length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);

				status = jsonObject.optInt("status");
				code = jsonObject.optInt("code");
				message = jsonObject.optString("message");
				totalPage = jsonObject.optInt("total_page");

				JSONArray jsonArray = jsonObject.optJSONArray("data");
				// A new list is made only when "data" has rows. With an empty or missing array the
				// previous list stays, which is null on a new instance.
				if (jsonArray != null && jsonArray.length() > 0) {
					driverList = new ArrayList<>();
					int length=jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject row = jsonArray.getJSONObject(i);
						DriverModel driverModel = new DriverModel();

						driverModel.setId(row.optString("driver_id"));
						driverModel.setName(row.optString("driver_name"));
						driverModel.setProfileImage(row.optString("driver_image"));
						driverModel.setRank(row.optString("rank"));
						driverList.add(driverModel);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void executeService(String page) {
		WSUtil wsUtil = new WSUtil();

		String response = wsUtil.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_DRIVERS, generateGetDriversRequest(page));
		parseResponse(response);
	}

	public ArrayList<DriverModel> getDriverList() {
		return driverList;
	}

	public int getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public int getCode() {
		return code;
	}

	public int getTotalPage() {
		return totalPage;
	}
}
