/*
 * Shows a doctor's time slots in a RecyclerView, one text row per slot. Binding turns each slot's
 * availability into both a text colour and the row's clickable state. Taps on clickable rows go to
 * the listener set with setOnItemClickListener, along with the adapter position.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.DoctorDetailsModel;

import java.util.ArrayList;
import java.util.List;

public class TimerViewerAdapter extends RecyclerView.Adapter<TimerViewerAdapter.ViewHolder> {

    /**
     * The constructor replaces this list with its argument and keeps that list by reference. Each
     * entry's time must be non-null, because it is trimmed.
     */
    private List<DoctorDetailsModel.TimeList> original_items = new ArrayList<>();
    private Context ctx;

    public TimerViewerAdapter(Context context, List<DoctorDetailsModel.TimeList> items) {
        this.ctx = context;
        original_items = items;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView timeTxt;

        public ViewHolder(View v) {
            super(v);
            timeTxt = v.findViewById(R.id.timeTxt);
            // The listener field is read when the click happens, so it may be set after the
            // holders are created.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(view, getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public TimerViewerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_timer_item,
                parent, false);
        TimerViewerAdapter.ViewHolder vh = new TimerViewerAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(TimerViewerAdapter.ViewHolder vh, int i) {
        DoctorDetailsModel.TimeList p = original_items.get(i);
        vh.timeTxt.setText(p.getTime().trim());

        // Availability is compared without regard to case. "yes" gives a green, clickable slot;
        // "no" gives a grey slot with clicks turned off, so taps on it do not reach the listener.
        if(p.getAvailable().equalsIgnoreCase("yes")){
            vh.timeTxt.setTextColor(ctx.getResources().getColor(android.R.color.holo_green_dark));
            vh.itemView.setClickable(true);
        }else if(p.getAvailable().equalsIgnoreCase("no")){
            vh.timeTxt.setTextColor(ctx.getResources().getColor(R.color.grey_bg));
            vh.itemView.setClickable(false);
        }

    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, e.g. the first slot has id 0.
        return position;
    }

    @Override
    public int getItemCount() {
        return original_items.size();
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
