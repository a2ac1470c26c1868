/*
 * Fetches leaderboard rows, optionally narrowed by a rank criterion and a month-year value, and
 * maps each row into a LeaderBoardModel. executeService builds the form and posts it, then
 * parseResponse records status, code, message and the row list. Every row value is kept as the
 * string optString returns, with "" for absent keys.
 */
package com.mitaza.mbloads.webservices;

import android.content.Context;
import android.text.TextUtils;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.model.LeaderBoardModel;
import com.mitaza.mbloads.utils.Preference;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WSGetLeaderBoard {

	private Context mContext;
	private ArrayList<LeaderBoardModel> leaderBoardList;
	private int status;
	private String message;
	private int code;

	public WSGetLeaderBoard(Context context) {
		mContext = context;
	}

	private RequestBody generateGetLeaderBoardRequest(String rankCriteria, String monthYear) {
		Preference preference = ((MbLoads) mContext.getApplicationContext()).getPreference();

		FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
		formEncodingBuilder.add("token", preference.getToken());
		formEncodingBuilder.add("role", preference.getRole());

		// Null or empty filters are left out of the form entirely. For example, a null
		// rankCriteria with a set monthYear sends only "month_year" alongside token and role.
		if (!TextUtils.isEmpty(monthYear))
			formEncodingBuilder.add("month_year", monthYear);
		if (!TextUtils.isEmpty(rankCriteria))
			formEncodingBuilder.add("rank_criteria", rankCriteria);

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

				JSONArray jsonArray = jsonObject.optJSONArray("data");

				// The list is created only when "data" has rows, so getLeaderBoardList can return
				// null.
				if (jsonArray != null && jsonArray.length() > 0) {
					leaderBoardList = new ArrayList<>();
					int length=jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject row = jsonArray.getJSONObject(i);

						LeaderBoardModel model = new LeaderBoardModel();
						model.setCommitments(row.optString("commitments"));
						model.setRank(row.optString("rank"));
						model.setDriverId(row.optString("driver_id"));
						model.setDriverName(row.optString("driver_name"));
						model.setMissedLoads(row.optString("missed_loads"));
						model.setLoadsCommited(row.optString("loads_commited"));
						model.setDriverAvatar(row.optString("driver_avatar"));
						model.setMiles(row.optString("miles_clocked"));
						model.setDeliveredLoads(row.optString("delivered_loads"));

						leaderBoardList.add(model);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Request and parse both complete inside this call, and the getters reflect the last parsed
	 * reply.
	 */
	public void executeService(String rankCriteria, String monthYear) {
		WSUtil wsUtil = new WSUtil();
		String response = wsUtil
				.callServiceHttpPost(WSConstants.BASE_URL + WSConstants.WS_GET_LEADER_BOARD, generateGetLeaderBoardRequest(rankCriteria, monthYear));
		parseResponse(response);
	}

	public ArrayList<LeaderBoardModel> getLeaderBoardList() {
		return leaderBoardList;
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
