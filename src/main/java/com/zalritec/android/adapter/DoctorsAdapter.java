/*
 * Lists doctors, each row showing a photo, name, speciality and qualification, with a progress-bar
 * footer row for any null entry in the list. getItemViewType maps null to type 1 and a doctor to
 * type 2, onCreateViewHolder inflates row_progbar or row_doctors_item to match, and
 * onBindViewHolder fills only doctor rows. Taps on a row's ripple layout go, by adapter position,
 * to the listener set through setOnItemClickListener.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.DoctorsModel;
import com.balysv.materialripple.MaterialRippleLayout;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DoctorsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnItemClickListener mOnItemClickListener;
    /**
     * Entries may be null, each one standing for the loading footer.
     */
    private List<DoctorsModel.DoctorList> pDATA;
    private Context context;

    public DoctorsAdapter(Context context, List<DoctorsModel.DoctorList> paramData) {
        this.pDATA = paramData;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_doctors_item, parent, false);
            return new ProductHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_progbar, parent, false);

            return new Footer(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // For a footer row c is null, but it is only read inside the doctor branch.
        final DoctorsModel.DoctorList c = pDATA.get(holder.getAdapterPosition());

        if (holder instanceof ProductHolder) {
            ProductHolder mHolder = (ProductHolder) holder;
            // Any non-empty image string, whitespace included, is loaded, and the user_icon
            // placeholder shows until it arrives.
            if (c.getImage().length() > 0) {
                Picasso.with(context).load(c.getImage()).placeholder(R.drawable.user_icon).noFade().into(mHolder.doctorIMG);
            } else {
                // Cancelling first keeps a load started for this view's previous doctor from
                // replacing the default icon.
                Picasso.with(context).cancelRequest(mHolder.doctorIMG);
                mHolder.doctorIMG.setImageResource(R.drawable.user_icon);
            }
            // The speciality goes to the designation view and the qualification to the description
            // view.
            mHolder.doctorDesignation.setText(c.getSpecialist().trim());
            mHolder.doctorName.setText(c.getName().trim());
            mHolder.doctorDesc.setText(c.getQualification().trim());
        }
    }

    private class ProductHolder extends RecyclerView.ViewHolder {
        TextView doctorName, doctorDesignation, doctorDesc;
        CircleImageView doctorIMG;
        MaterialRippleLayout lyt_parent;

        ProductHolder(View itemView) {
            super(itemView);
            lyt_parent = itemView.findViewById(R.id.lyt_parent);

            doctorName = itemView.findViewById(R.id.doctorName);
            doctorDesignation = itemView.findViewById(R.id.doctorDesignation);
            doctorDesc = itemView.findViewById(R.id.doctorDesc);
            doctorIMG = itemView.findViewById(R.id.doctorIMG);

            lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are reported only once a listener has been set, and the position is
                    // read at tap time.
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return pDATA.size();
    }

    @Override
    public int getItemViewType(int position) {
        return pDATA.get(position) == null ? 1 : 2;
    }

    private static class Footer extends RecyclerView.ViewHolder {
        Footer(View itemView) {
            super(itemView);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they shift as items are inserted or removed before them.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
