/*
 * Binds a RecyclerView list of alternative trailer types, each row a name and a checkbox that
 * write straight into the row's model. Each constructor stores one host fragment and leaves the
 * other null, and every callback goes to the stored host. After any change the whole list is
 * scanned, and selectAll on the host gets true only when every model is selected. The host's
 * setIscheckedall is set to false when a row is ticked by a click or unticked by its checkbox.
 * Taps on the row's root view go to an optional OnItemClickListener with the model stored in the
 * view tag.
 */
package com.mitaza.mbloads.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitaza.mbloads.R;
import com.mitaza.mbloads.fragment.MyProfileFragment;
import com.mitaza.mbloads.fragment.RegistrationFragment;
import com.mitaza.mbloads.model.AlternativeTrailerTypeModel;

import java.util.List;

public class AlternateTrailerTypeAdapter extends RecyclerView.Adapter<AlternateTrailerTypeAdapter.ViewHolder>
      implements View.OnClickListener {
   /**
    * Public and shared by reference, so selection changes land in the caller's models and the
    * caller's list size sets the row count.
    */
   public List<AlternativeTrailerTypeModel> alternativeTrailerTypeModelList;
   private Context context;
   /**
    * Stays null until setOnItemClickListener is called; clicks are then ignored.
    */
   private OnItemClickListener onItemClickListener;
   private RegistrationFragment registrationFragment;
   private MyProfileFragment myProfilefragment;

   public AlternateTrailerTypeAdapter(Context context, RegistrationFragment registrationFragment,
                                      List<AlternativeTrailerTypeModel> alternativeTrailerTypeModelList) {
      this.alternativeTrailerTypeModelList = alternativeTrailerTypeModelList;
      this.context = context;
      this.registrationFragment = registrationFragment;
   }

   public AlternateTrailerTypeAdapter(Context context, MyProfileFragment myProfileFragment,
                                      List<AlternativeTrailerTypeModel> alternativeTrailerTypeModelList) {
      this.alternativeTrailerTypeModelList = alternativeTrailerTypeModelList;
      this.context = context;
      this.myProfilefragment = myProfileFragment;
   }

   @Override
   public int getItemCount() {
      return alternativeTrailerTypeModelList.size();
   }

   @Override
   public void onBindViewHolder(final ViewHolder holder, int position) {
      final AlternativeTrailerTypeModel model = alternativeTrailerTypeModelList.get(position);
      // The model is stored in the tag so onClick can hand it to the listener without needing the
      // adapter position.
      holder.itemView.setTag(model);
      // A reused holder still has the listener of the row it showed before; it is dropped so that
      // setting this row's state does not write it into that row's model.
      holder.cbName.setOnCheckedChangeListener(null);
      holder.cbName.setChecked(alternativeTrailerTypeModelList.get(position).isSelected());
      holder.tvName.setText("" + model.getName());

      // Toggles the model. setChecked runs after the checkbox listener was registered in an
      // earlier bind, so a real change also fires that listener, which repeats the scan. selectAll
      // can therefore be called twice for one click.
      holder.rlMAIN.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            boolean checkToSelectAllHeader = true;
            if (model.isSelected()) {
               model.setSelected(false);
               holder.cbName.setChecked(model.isSelected());
            } else {
               model.setSelected(true);
               holder.cbName.setChecked(model.isSelected());
               if (registrationFragment != null) {
                  registrationFragment.setIscheckedall(false);
               } else if (myProfilefragment != null) {
                  myProfilefragment.setIscheckedall(false);
               }
            }


            // The flag starts true and turns false at the first unselected model. Three models
            // with two selected give false; all three selected give true; an empty list leaves it
            // true.
            for (int i = 0; i < alternativeTrailerTypeModelList.size(); i++) {
               if (!alternativeTrailerTypeModelList.get(i).isSelected()) {
                  checkToSelectAllHeader = false;
                  break;
               } else {
                  checkToSelectAllHeader = true;
               }
            }
            if (registrationFragment != null) {
               registrationFragment.selectAll(checkToSelectAllHeader);
            } else if (myProfilefragment != null) {
               myProfilefragment.selectAll(checkToSelectAllHeader);
            }
         }
      });

      holder.cbName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            boolean checkToSelectAllHeader = true;
            // The model follows the checkbox both for user taps and for setChecked calls from the
            // row click above.
            model.setSelected(isChecked);

            if (!isChecked) {
               if (registrationFragment != null) {
                  registrationFragment.setIscheckedall(false);
               } else if (myProfilefragment != null) {
                  myProfilefragment.setIscheckedall(false);
               }
            }
            for (int i = 0; i < alternativeTrailerTypeModelList.size(); i++) {
               if (!alternativeTrailerTypeModelList.get(i).isSelected()) {
                  checkToSelectAllHeader = false;
                  break;
               } else {
                  checkToSelectAllHeader = true;
               }
            }
            if (registrationFragment != null) {
               registrationFragment.selectAll(checkToSelectAllHeader);
            } else if (myProfilefragment != null) {
               myProfilefragment.selectAll(checkToSelectAllHeader);
            }
         }
      });
   }


   @Override
   public void onClick(View v) {
      if (onItemClickListener != null) {
         onItemClickListener.onItemClick(v, (AlternativeTrailerTypeModel) v.getTag());
      }
   }

   @Override
   public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The root view gets this adapter as its click listener, and onClick reads the model that
      // onBindViewHolder put in the tag.
      View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.row_alternate_trailer, parent, false);
      view.setOnClickListener(this);
      return new ViewHolder(view);
   }

   public void setOnItemClickListener(OnItemClickListener listener) {
      this.onItemClickListener = listener;
   }

   public interface OnItemClickListener {
      void onItemClick(View view, AlternativeTrailerTypeModel trailerType);
   }

   protected class ViewHolder extends RecyclerView.ViewHolder {
      public TextView tvName;
      private CheckBox cbName;
      private RelativeLayout rlMAIN;

      public ViewHolder(View itemView) {
         super(itemView);
         tvName = (TextView) itemView.findViewById(R.id.row_alternate_trailer_tv_name);
         cbName = (CheckBox) itemView.findViewById(R.id.row_alternate_trailer_cb);
         rlMAIN = (RelativeLayout) itemView.findViewById(R.id.rlmain);
      }
   }
}
