/*
 * Shows appointment booking history in a RecyclerView, binding non-null entries as booking rows
 * and null entries as a progress-bar footer. Each booking row shows the doctor's photo or a
 * default icon, the doctor's name, the date and time, and the appointment ID. The cancel and
 * feedback flags decide which of the cancel link, the feedback link or the status message appears.
 * Seven child views of each row report taps to one OnItemClickListener, which receives the adapter
 * position and the tapped view, so it can tell which action was chosen.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.AppointmentHistoryModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class PremiumHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // view type for the footer ProgressBar (a null entry in the list)
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * Held by reference; a null element stands for the loading footer.
     */
    private List<AppointmentHistoryModel.BookingList> bookingLists;
    private Context context;

    public PremiumHistoryAdapter(Context ctx, List<AppointmentHistoryModel.BookingList> mList) {
        context = ctx;
        bookingLists = mList;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_premium_history, parent, false);
            DataObjectHolder vh = new DataObjectHolder(v);
            return vh;
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_progbar, parent, false);
            Footer vh = new Footer(v);
            return vh;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // This is null for footer rows, which the type check below leaves unbound.
        final AppointmentHistoryModel.BookingList dataObject = bookingLists.get(holder.getAdapterPosition());
        if (holder instanceof DataObjectHolder) {
            final DataObjectHolder dataHolder = (DataObjectHolder) holder;

            // A blank image URL skips Picasso and shows user_icon, which also shows while a real
            // image loads.
            if (!dataObject.getDoctorImage().trim().isEmpty()) {
                Picasso.with(context).load(dataObject.getDoctorImage())
                        .placeholder(R.drawable.user_icon)
                        .noFade().into(dataHolder.historyDocIMG);
            } else {
                // The request is cancelled because a recycled holder may still have a pending load
                // from an earlier row, and that load would otherwise land on top of the default
                // icon.
                Picasso.with(context).cancelRequest(dataHolder.historyDocIMG);
                dataHolder.historyDocIMG.setImageResource(R.drawable.user_icon);
            }
            // Flags are trimmed and compared without regard to case, so " Yes " and "YES" both
            // show the cancel link.
            if (dataObject.getCancel_button().trim().equalsIgnoreCase("Yes")) {
                dataHolder.cancelTxt.setVisibility(View.VISIBLE);
            } else {
                dataHolder.cancelTxt.setVisibility(View.GONE);
            }

            if (dataObject.getFeedback_button().trim().equalsIgnoreCase("Yes")) {
                dataHolder.feedbackTxt.setVisibility(View.VISIBLE);
            } else {
                dataHolder.feedbackTxt.setVisibility(View.GONE);
            }

            // The status text appears only when both flags are "no". A flag holding any other
            // value, such as "pending", hides that link and also hides the status.
            if (dataObject.getCancel_button().trim().equalsIgnoreCase("no") &&
                    dataObject.getFeedback_button().trim().equalsIgnoreCase("no")) {
                dataHolder.statusMSG.setText(dataObject.getStatus().trim());
                dataHolder.statusMSG.setVisibility(View.VISIBLE);
            } else {
                dataHolder.statusMSG.setVisibility(View.GONE);
            }

            // The colour is set whether or not the status is visible, so a recycled view always
            // carries the colour for its current booking: colorPrimary for "Canceled" and green
            // for any other status.
            if (dataObject.getStatus().trim().equalsIgnoreCase("Canceled")) {
                dataHolder.statusMSG.setTextColor(context.getResources().getColor(R.color.colorPrimary));
            } else {
                dataHolder.statusMSG.setTextColor(context.getResources().getColor(android.R.color.holo_green_dark));
            }
            dataHolder.historydocName.setText(dataObject.getDoctorName().trim());
            // Date and time are trimmed and joined with " - ", while the appointment ID is shown
            // as given.
            dataHolder.historydocDateTime.setText(dataObject.getConsultDate().trim() + " - " + dataObject.getConsultTime().trim());
            dataHolder.tvAppointmentId.setText(dataObject.getAppointmentID());
        }
    }

    @Override
    public int getItemCount() {
        return bookingLists.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries map to the footer type, and all other entries map to booking rows.
        return bookingLists.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CircleImageView historyDocIMG;
        TextView historydocName, historydocDateTime, tvAppointmentId;
        LinearLayout docPresicpition, docActivity, docSchedule, topLin;
        TextView cancelTxt, feedbackTxt, statusMSG;
        RelativeLayout lyf;

        DataObjectHolder(View itemView) {
            super(itemView);
            historyDocIMG = itemView.findViewById(R.id.historyDocIMG);
            historydocName = itemView.findViewById(R.id.historydocName);
            historydocDateTime = itemView.findViewById(R.id.historydocDateTime);
            tvAppointmentId = itemView.findViewById(R.id.tvAppointmentId);
            docPresicpition = itemView.findViewById(R.id.docPresicpition);
            docActivity = itemView.findViewById(R.id.docActivity);
            docSchedule = itemView.findViewById(R.id.docSchedule);
            topLin = itemView.findViewById(R.id.topLin);
            cancelTxt = itemView.findViewById(R.id.cancelTxt);
            feedbackTxt = itemView.findViewById(R.id.feedbackTxt);
            statusMSG = itemView.findViewById(R.id.statusMSG);
            lyf = itemView.findViewById(R.id.lyf);

            // Only these seven views get the listener, so a tap on the row background outside them
            // reaches no listener.
            topLin.setOnClickListener(this);
            cancelTxt.setOnClickListener(this);
            feedbackTxt.setOnClickListener(this);
            docPresicpition.setOnClickListener(this);
            docActivity.setOnClickListener(this);
            docSchedule.setOnClickListener(this);
            historyDocIMG.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The listener is looked up when the click happens, so a listener set after the
            // holders exist still receives taps.
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    private static class Footer extends RecyclerView.ViewHolder {

        public Footer(View itemView) {
            super(itemView);
        }
    }

}
