/*
 * Fills leaderboard rows with each driver's rank, name, commitments, miles, delivered loads and
 * avatar, reusing recycled rows through a Holder in the view tag. The avatar is requested through
 * the image loader and display options taken from the application object. The column matching the
 * criterion set through setCriteria is shown in bold. The criterion is compared ignoring case
 * against three public strings, and an empty or unmatched criterion leaves every column normal.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mitaza.mbloads.MbLoads;
import com.mitaza.mbloads.R;
import com.mitaza.mbloads.model.LeaderBoardModel;

import java.util.ArrayList;

public class LeaderBoardAdapter extends BaseAdapter {

	private ArrayList<LeaderBoardModel> leaderBoardList;
	private Context context;
	private MbLoads mbLoads;
	/**
	 * Defaults to empty, which matches none of the three criteria, so nothing is bolded until
	 * setCriteria supplies one.
	 */
	private String criteria = "";
	/**
	 * These are instance fields, not constants. setCriteria must be given one of these values,
	 * compared ignoring case, for a column to be bolded.
	 */
	public String CRITERIA_MILES = "Miles";
	public String CRITERIA_LOAD_COMMITMENT = "Load Commitment";
	public String CRITERIA_DELIVERED_LOADS = "Delivered Load";

	public LeaderBoardAdapter(Context context, ArrayList<LeaderBoardModel> leaderBoardList) {
		this.context = context;
		mbLoads = (MbLoads) this.context.getApplicationContext();
		this.leaderBoardList = leaderBoardList;
	}

	@Override
	public int getCount() {
		return leaderBoardList.size();
	}

	@Override
	public LeaderBoardModel getItem(int position) {
		return leaderBoardList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {

		Holder holder;
		if (view == null) {
			holder = new Holder();
			// Each label is looked up along with its value because bold is applied to a value and
			// its label together.
			view = LayoutInflater.from(context).inflate(R.layout.row_leader_board, null);

			holder.ivThumb = (ImageView) view.findViewById(R.id.row_leader_board_iv_thumb);
			holder.tvName = (TextView) view.findViewById(R.id.row_leader_board_tv_name);
			holder.tvRank = (TextView) view.findViewById(R.id.row_leader_board_tv_rank);
			holder.tvCommitment = (TextView) view.findViewById(R.id.row_leader_board_tv__load_commitment);
			holder.tvMiles = (TextView) view.findViewById(R.id.row_leader_board_tv_miles);
			holder.tvDeliveredLoad = (TextView) view.findViewById(R.id.row_leader_board_tv_delivered_load);
			
			holder.tvCommitmentLbl = (TextView) view.findViewById(R.id.row_leader_board_tv__load_commitment_lbl);
			holder.tvMilesLbl = (TextView) view.findViewById(R.id.row_leader_board_tv_miles_lbl);
			holder.tvDeliveredLoadLbl = (TextView) view.findViewById(R.id.row_leader_board_tv_delivered_load_lbl);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		holder.tvCommitment.setText(getItem(position).getCommitments());
		holder.tvMiles.setText(getItem(position).getMiles());
		holder.tvDeliveredLoad.setText(getItem(position).getDeliveredLoads());
		holder.tvName.setText(getItem(position).getDriverName());
		holder.tvRank.setText(getItem(position).getRank());

		// The avatar is requested on every bind with the row's own ImageView, so a recycled row is
		// pointed at the current driver's avatar. Loading and caching are left to the
		// application's image loader and options.
		mbLoads.getImageLoader().displayImage(getItem(position).getDriverAvatar(), holder.ivThumb,
				mbLoads.getImageOptions());

		// A reused row may still have another criterion's column in bold, so all three start
		// normal.
		holder.tvDeliveredLoad.setTypeface(null, Typeface.NORMAL);
		holder.tvDeliveredLoadLbl.setTypeface(null, Typeface.NORMAL);
		holder.tvCommitment.setTypeface(null, Typeface.NORMAL);
		holder.tvCommitmentLbl.setTypeface(null, Typeface.NORMAL);
		holder.tvMiles.setTypeface(null, Typeface.NORMAL);
		holder.tvMilesLbl.setTypeface(null, Typeface.NORMAL);

		if (criteria.equalsIgnoreCase(this.CRITERIA_DELIVERED_LOADS)) {
			// A null typeface keeps the view's current family. The checks are exclusive, so at
			// most one column is bolded per bind.
			holder.tvDeliveredLoad.setTypeface(null, Typeface.BOLD);
			holder.tvDeliveredLoadLbl.setTypeface(null, Typeface.BOLD);
		} else if (criteria.equalsIgnoreCase(this.CRITERIA_LOAD_COMMITMENT)) {
			holder.tvCommitment.setTypeface(null, Typeface.BOLD);
			holder.tvCommitmentLbl.setTypeface(null, Typeface.BOLD);
		} else if (criteria.equalsIgnoreCase(this.CRITERIA_MILES)) {
			holder.tvMiles.setTypeface(null, Typeface.BOLD);
			holder.tvMilesLbl.setTypeface(null, Typeface.BOLD);
		}

		return view;
	}

	/**
	 * Keeps the value views and their labels so the typeface can be reset and bolded without
	 * further lookups.
	 */
	private class Holder {
		private TextView tvName, tvDeliveredLoad, tvCommitment, tvRank, tvMiles, tvDeliveredLoadLbl,
				tvCommitmentLbl, tvMilesLbl;
		private ImageView ivThumb;
	}

	/**
	 * Only stores the criterion; rows take it up the next time getView binds them.
	 */
	public void setCriteria(String criteria) {
		this.criteria = criteria;
	}

}
