/*
 * Lists medicines, each row a trimmed title, a trimmed day value and an indicator image shown when
 * the entry's status is "yes". getItemViewType returns 2 for every position, so every entry
 * becomes a medicine row. Taps on a row's ripple layout go, by adapter position, to the listener
 * set through setOnItemClickListener.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.MedicinesModel;
import com.balysv.materialripple.MaterialRippleLayout;

import java.util.List;

public class MedicineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<MedicinesModel.PreList> pDATA;
    private Context context;

    public MedicineAdapter(Context context, List<MedicinesModel.PreList> paramData) {
        this.pDATA = paramData;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_medicine_item, parent, false);
            return new ProductHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_progbar, parent, false);

            return new Footer(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Reads by the holder's current adapter position, not the position argument.
        final MedicinesModel.PreList c = pDATA.get(holder.getAdapterPosition());

        if (holder instanceof ProductHolder) {
            ProductHolder mHolder = (ProductHolder) holder;
            // Status is compared case-insensitively and untrimmed, so "YES" shows the indicator
            // but " yes" does not.
            if(c.getStatus().equalsIgnoreCase("yes")) {
                mHolder.navIMG.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the image's space, so the row's layout does not move between the
                // two states; both branches run so a recycled row is reset.
                mHolder.navIMG.setVisibility(View.INVISIBLE);
            }
            mHolder.medicineName.setText(c.getTitle().trim());
            // The day value fills the description line.
            mHolder.medicineDesc.setText(c.getDay().trim());
        }
    }

    private class ProductHolder extends RecyclerView.ViewHolder {
        TextView medicineName, medicineDesc;
        MaterialRippleLayout lyt_parent;
        ImageView navIMG;

        ProductHolder(View itemView) {
            super(itemView);
            lyt_parent = itemView.findViewById(R.id.lyt_parent);

            medicineName = itemView.findViewById(R.id.medicineName);
            medicineDesc = itemView.findViewById(R.id.medicineDesc);
            navIMG = itemView.findViewById(R.id.navIMG);

            lyt_parent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read when tapped, so setting it after rows exist still
                    // works; taps are ignored while it is null.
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
        // Always type 2, so onCreateViewHolder always inflates row_medicine_item here.
        return 2;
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
        // Ids equal positions and change as items before them are added or removed.
        return position;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private OnItemClickListener mOnItemClickListener;
}
