/*
 * RecyclerView adapter for a single-choice list of trailer types, keeping the selection flag on
 * the models. onBindViewHolder highlights rows whose model is selected and records that position;
 * onClick clears the flag at the recorded position and passes the tapped model, read from the item
 * view's tag, to the registered OnItemClickListener. The adapter itself neither sets the tapped
 * model's flag nor calls any notify method. Each constructor keeps only one of the two fragments,
 * leaving the other null.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.fragment.MyProfileFragment;
import com.mitaza.mbloads.fragment.RegistrationFragment;
import com.mitaza.mbloads.model.PrimaryTrailerTypeModel;

import java.util.List;

public class PrimaryTralerTypeAdapter extends RecyclerView.Adapter<PrimaryTralerTypeAdapter.ViewHolder> implements View.OnClickListener{
    private Context context;
    private List<PrimaryTrailerTypeModel> primaryTrailerTypeModelList;
    private OnItemClickListener onItemClickListener;
    private RegistrationFragment registrationfragment;
    private MyProfileFragment myProfileFrgament;
    /**
     * Position of the selected model as seen at the last bind; it starts at 0, so a tap before any
     * selected row is bound checks the first model.
     */
    private int selectedPosition;


    public PrimaryTralerTypeAdapter(Context context,RegistrationFragment registrationfragment,   List<PrimaryTrailerTypeModel> primaryTrailerTypeModelList) {
        this.primaryTrailerTypeModelList=primaryTrailerTypeModelList;
        this.context=context;
        this.registrationfragment=registrationfragment;
    }
    public PrimaryTralerTypeAdapter(Context context,MyProfileFragment myProfileFrgament,   List<PrimaryTrailerTypeModel> primaryTrailerTypeModelList) {
        this.primaryTrailerTypeModelList=primaryTrailerTypeModelList;
        this.context=context;
        this.myProfileFrgament=myProfileFrgament;
    }
    @Override
    public int getItemCount() {
        return primaryTrailerTypeModelList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        PrimaryTrailerTypeModel primaryTrailerTypeModel=primaryTrailerTypeModelList.get(position);
        viewHolder.itemView.setTag(primaryTrailerTypeModel);
        // Concatenating with "" makes a null name show as the text "null".
        viewHolder.tvName.setText(primaryTrailerTypeModel.getName()+"");
        if(primaryTrailerTypeModel.isSelected()){
            // Rows bind in scroll order, so with several selected models this ends as the last one
            // bound; with one it is that model's position.
            selectedPosition=position;
            viewHolder.rlView.setBackgroundColor(ContextCompat.getColor(context,R.color.color_settings_divider));
        }
        else {
            // A reused view may still carry the highlight of the selected row it showed before.
            viewHolder.rlView.setBackgroundColor(Color.TRANSPARENT);
        }

    }

    @Override
    public void onClick(final View view) {
        // With no listener set, taps do nothing, and the old selection is not cleared either.
        if (onItemClickListener != null) {
            // Example: model 2 is selected and row 5 is tapped, so model 2's flag goes false and
            // the listener receives model 5.
            if(primaryTrailerTypeModelList.get(selectedPosition).isSelected()){
             primaryTrailerTypeModelList.get(selectedPosition).setSelected(false);
         }
            onItemClickListener.onItemClick(view, (PrimaryTrailerTypeModel) view.getTag());
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_primary_trailer, viewGroup, false);
        // One listener serves all rows; the model tag set on each bind tells which row was tapped.
        itemView.setOnClickListener(this);
        return new ViewHolder(itemView);
    }
    /**
     * interface for click listener for items
     */
    public interface OnItemClickListener {
        void onItemClick(View view, PrimaryTrailerTypeModel trailerType);

    }

    /**
     * This method is used to store click listener
     *
     * @param onItemClickListener
     */
    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        // Passing null turns item clicks off.
        this.onItemClickListener = onItemClickListener;
    }
    /**
     * Caches the name view and the row background view that onBindViewHolder recolors.
     */
    protected class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvName;
        private RelativeLayout rlView;

        public ViewHolder(View view) {
            super(view);
            tvName = (TextView)view.findViewById(R.id.row_primary_trailer_tv_name);
            rlView=(RelativeLayout)view.findViewById(R.id.row_primary_trailer_rl);
        }
    }
}
