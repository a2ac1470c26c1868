/*
 * Fetches one page of loads of a given type, with an optional filter, and maps each row into a
 * LoadListModel. executeService builds the form, posts it and passes the reply to parseResponse.
 * parseResponse also records totals, writes the unread-message count into the MbLoads application
 * object, and checks the reply's permission list through Utils. For a driver without "view_rate",
 * price and earnings are masked as "-". The getters reflect the last parsed reply.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.FilterModel;
import com.mitaza.mbloads.model.LoadListModel;
import com.mitaza.mbloads.utils.Preference;
import com.mitaza.mbloads.utils.Utils;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetLoads {

	private Context mContext;
	private ArrayList<LoadListModel> loadList;
	private int status;
	private String message;
	private int code;
	private int totalPage = 0;
	/**
	 * Read with optInt, so an absent or non-numeric total becomes 0 and a fractional number is
	 * truncated; for example, 12.7 becomes 12.
	 */
	private int totalMileage, totalEarnings;
	/**
	 * Set by Utils.isUserPermissionsChanged after each reply that parses through its rows; the
	 * setter lets callers reset it.
	 */
	private boolean isUserPermissionsChanged;

	public WSGetLoads(Context context) {
		mContext = context;
	}

	private RequestBody generateGetLoadRequest(String type, String page, FilterModel filterModel) {
		Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();

		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
		formEncodingBuilder.add("token", preference.getToken());
		formEncodingBuilder.add("role", preference.getRole());

		formEncodingBuilder.add("type", type);
		formEncodingBuilder.add("page", page);

		// The filter is sent as one JSON string under "filter" with six keys; a null filterModel
		// omits that key. If building the JSON throws, the filter is dropped but the request still
		// goes out with type and page.
		if (filterModel != null) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("date_from", filterModel.getFromDate());
				jsonObject.put("date_to", filterModel.getToDate());
				jsonObject.put("location_id_from", filterModel.getFromCity());
				jsonObject.put("location_id_to", filterModel.getToCity());
				jsonObject.put("driver_id", filterModel.getDriverId());
				jsonObject.put("commodity_id", filterModel.getCommodityId());

				formEncodingBuilder.add("filter", jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return formEncodingBuilder.build();
	}

	private void parseResponse(String response) {
		if (response != null && response.toString().trim().length() > 0) {
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(response);
				status = jsonObject.optInt("status");
				code = jsonObject.optInt("code");
				message = jsonObject.optString("message");
				// These top-level values are stored before the rows are read, so they stay set
				// even if a row later fails to parse.
				totalPage = jsonObject.optInt("total_page");
				totalEarnings = jsonObject.optInt("total_earning");
				totalMileage = jsonObject.optInt("total_miles");
				int newMessageCount = jsonObject.optInt("unread_message");

				// The unread count is pushed to the application object on every parsed reply, and
				// becomes 0 when the key is absent.
				MbLoads mbLoads = (MbLoads) mContext.getApplicationContext();
				mbLoads.setNewMessageCount(newMessageCount);

				JSONArray jsonArray = jsonObject.optJSONArray("data");
				if (jsonArray != null && jsonArray.length() > 0) {
					loadList = new ArrayList<>();
					int length=jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject row = jsonArray.getJSONObject(i);

						LoadListModel model = new LoadListModel();
						model.setCommodity(row.optString("commodity"));
						model.setDate(row.optString("date"));
						model.setDriverId(row.optString("driver_id"));
						model.setDriverName(row.optString("driver_name"));
						model.setLoadCount(row.optString("load_count"));
						model.setMissedReason(row.optString("missed_reason"));
						model.setOrderId(row.optString("order_id"));
						model.setPrice(row.optString("price"));
						model.setLoadId(row.optString("load_id"));
						model.setUnit(row.optString("unit"));
						model.setTicketNo(row.optString("ticket_no"));
						model.setQuantity(row.optString("quantity"));
						model.setEarnings(row.optString("earning"));
						model.setMile(row.optString("mile"));
						model.setOrderStatus(row.optString("status"));
						model.setFromLocationName(row.optString("from_location"));
						model.setToLocationName(row.optString("to_location"));
						model.setFromCityName(row.optString("from_city"));
						model.setToCityName(row.optString("to_city"));

						// Only "1" marks a row as modified or admin-verified. Anything else,
						// including "" for an absent key, leaves the model's default.
						String isModidied = row.optString("order_modified");
						if (isModidied != null && isModidied.equalsIgnoreCase("1")) {
							model.setIsModified(true);
						}

						String isAdminVerified = row.optString("admin_verified");
						if (isAdminVerified != null && isAdminVerified.equalsIgnoreCase("1")) {
							model.setIsAdminVerified(true);
						}

						// Masking runs after the real price and earnings were set, overwriting
						// them in the model before it is added.
						if(mbLoads.isDriver() && !mbLoads.getUserPermissions().contains("view_rate")){
							model.setPrice("-");
							model.setEarnings("-");
						}

						loadList.add(model);
					}
				}

				// Runs after the rows, so a JSONException inside the loop skips this check and the
				// flag keeps its previous value.
				JSONArray jsonArrayUserPermissions = jsonObject.optJSONArray("permission");
				isUserPermissionsChanged = Utils.isUserPermissionsChanged(jsonArrayUserPermissions, mContext);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void executeService(String type, String page, FilterModel filterModel) {
		WSUtil wsUtil = new WSUtil();
		String response = wsUtil
				.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_LOADS, generateGetLoadRequest(type, page, filterModel));
		parseResponse(response);
	}

	public ArrayList<LoadListModel> getLoadList() {
		return loadList;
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

	public boolean isUserPermissionsChanged() {
		return isUserPermissionsChanged;
	}

	public void setIsUserPermissionsChanged(boolean isUserPermissionsChanged) {
		this.isUserPermissionsChanged = isUserPermissionsChanged;
	}

	public int getTotalMileage() {
		return totalMileage;
	}

	public int getTotalEarnings() {
		return totalEarnings;
	}
}
