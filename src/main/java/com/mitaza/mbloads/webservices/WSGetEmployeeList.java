/*
 * Requests the employee list for the signed-in user and turns each "data" row into a NameIdModel
 * holding id and name. The request carries only token and role from the stored Preference.
 * executeService sends it, and parseResponse fills status, code, message and the list that
 * getEmployeeList returns.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.NameIdModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetEmployeeList {

	private Context mContext;
	private ArrayList<NameIdModel> employeeList;
	private int status;
	private String message;
	private int code;

	public WSGetEmployeeList(Context context) {
		mContext = context;
	}

	private RequestBody generateGetEmployeeListRequest() {
		Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();

		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
		formEncodingBuilder.add("token", preference.getToken());
		formEncodingBuilder.add("role", preference.getRole());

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

				JSONArray jsonArray = jsonObject.optJSONArray("data");

				// With no rows the list is never created, so getEmployeeList returns null, not an
				// empty list, on a fresh instance.
				if (jsonArray != null && jsonArray.length() > 0) {
					employeeList = new ArrayList<>();

					int length=jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject row = jsonArray.getJSONObject(i);

						NameIdModel model = new NameIdModel();
						model.setId(row.optString("id"));
						model.setName(row.optString("name"));

						employeeList.add(model);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void executeService() {
		WSUtil wsUtil = new WSUtil();
		String response = wsUtil
				.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_EMPLOYEE_LIST, generateGetEmployeeListRequest());
		parseResponse(response);
	}

	public ArrayList<NameIdModel> getEmployeeList() {
		return employeeList;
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
}
