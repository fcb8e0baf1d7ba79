/*
 * Shows a list of booked consultations, one row per booking, with a progress-bar row wherever the
 * list holds null. getItemViewType picks type 1 for a null entry and 2 otherwise,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills only booking rows
 * from the model's strings. The booking list is the caller's own list, read on every bind and
 * count, so the caller changes it and then notifies the adapter. Taps on a row, or on its cancel
 * and reschedule labels, go to one listener set through setOnItemClickListener.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.AppointmentHistoryModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class AppointmentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Entries may be null; each null becomes a progress-bar footer row, not a booking.
     */
    private List<AppointmentHistoryModel.BookingList> bookingLists;

    public AppointmentHistoryAdapter(Context context, List<AppointmentHistoryModel.BookingList> bookingLists) {
        this.context = context;
        this.bookingLists = bookingLists;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 2 comes from a non-null booking; any other type, in practice 1 for null, gets the
        // row_progbar footer.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_appointment_history, parent, false);
            return new DataObjectHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_progbar, parent, false);
            return new Footer(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Reads by the holder's current adapter position; for a footer this is null, but it is
        // only used inside the booking branch below.
        final AppointmentHistoryModel.BookingList booking = bookingLists.get(holder.getAdapterPosition());
        if (holder instanceof DataObjectHolder) {
            DataObjectHolder myholder = (DataObjectHolder) holder;
            // Trimming first means a whitespace-only image string takes the default-icon branch
            // instead of being loaded.
            if (!booking.getDoctorImage().trim().isEmpty()) {
                Picasso.with(context).load(booking.getDoctorImage()).placeholder(R.drawable.user_icon).noFade().into(myholder.historyDocIMG);
            } else {
                // Cancelling first stops a load started for this recycled view's previous booking
                // from landing over the default icon.
                Picasso.with(context).cancelRequest(myholder.historyDocIMG);
                myholder.historyDocIMG.setImageResource(R.drawable.user_icon);
            }
            // Each branch sets visibility both ways because holders are recycled; e.g. cancel
            // "Yes" with reschedule "no" shows only the cancel label and hides the status.
            if (booking.getCancel_button().trim().equalsIgnoreCase("Yes")) {
                myholder.cancelTxt.setVisibility(View.VISIBLE);
            } else {
                myholder.cancelTxt.setVisibility(View.GONE);
            }

            if (booking.getRe_schedule().trim().equalsIgnoreCase("Yes")) {
                myholder.rescheduleTxt.setVisibility(View.VISIBLE);
            } else {
                myholder.rescheduleTxt.setVisibility(View.GONE);
            }

            // Status text is shown only when neither cancel nor reschedule is offered
            if (booking.getCancel_button().trim().equalsIgnoreCase("no") && booking.getRe_schedule().trim().equalsIgnoreCase("no")) {
                myholder.statusMSG.setText(booking.getStatus().trim());
                myholder.statusMSG.setVisibility(View.VISIBLE);
            } else {
                myholder.statusMSG.setVisibility(View.GONE);
            }
            // The colour is set even when the status is hidden: "Canceled" in any case turns it
            // colorPrimary, and any other status turns it green.
            if (booking.getStatus().trim().equalsIgnoreCase("Canceled")) {
                myholder.statusMSG.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                myholder.statusMSG.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
            }
            myholder.historydocName.setText(booking.getDoctorName().trim());
            myholder.historydocDateTime.setText(booking.getConsultDate().trim() + " - " + booking.getConsultTime().trim());
            // The ID is set as given, untrimmed, unlike the other texts.
            myholder.tvAppointmentId.setText(booking.getAppointmentID());
        }
    }

    @Override
    public int getItemCount() {
        return this.bookingLists.size();
    }

    /**
     * Looks up one booking row's views once, at creation, and forwards taps from three of them to
     * the adapter's listener.
     */
    private class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView historydocName, historydocDateTime, rescheduleTxt, cancelTxt, statusMSG, tvAppointmentId;
        CircleImageView historyDocIMG;
        RelativeLayout lyf;

        DataObjectHolder(View itemView) {
            super(itemView);
            historyDocIMG = itemView.findViewById(R.id.historyDocIMG);
            historydocName = itemView.findViewById(R.id.historydocName);
            historydocDateTime = itemView.findViewById(R.id.historydocDateTime);
            rescheduleTxt = itemView.findViewById(R.id.rescheduleTxt);
            cancelTxt = itemView.findViewById(R.id.cancelTxt);
            statusMSG = itemView.findViewById(R.id.statusMSG);
            lyf = itemView.findViewById(R.id.lyf);
            tvAppointmentId = itemView.findViewById(R.id.tvAppointmentId);

            // All three views share this handler, so the listener tells them apart by the view it
            // receives.
            lyf.setOnClickListener(this);
            rescheduleTxt.setOnClickListener(this);
            cancelTxt.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The position is read at tap time, so it follows the row after insertions or
                // removals above it.
                mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return bookingLists.get(position) == null ? 1 : 2;
    }

    private static class Footer extends RecyclerView.ViewHolder {
        Footer(View itemView) {
            super(itemView);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
