/*
 * Shows a list of notification offers in a RecyclerView. Each non-null entry becomes a row with a
 * remote image, a title and an added-on text, and each null entry becomes a progress-bar footer.
 * getItemViewType maps each entry to one of two view types, onCreateViewHolder inflates the
 * matching layout, and onBindViewHolder fills only the item rows. Taps on an item row go to the
 * listener set through setOnItemClickListener, together with the row's adapter position.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.NotificationModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // view type for the footer ProgressBar (a null entry in the list)
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_ITEM = 2;

    /**
     * Held by reference, not copied, so the adapter shows the caller's later edits to this list; a
     * null element marks the loading footer.
     */
    private List<NotificationModel.OfferList> offerListList;
    private Context context;

    public NotificationAdapter(Context ctx, List<NotificationModel.OfferList> offerLists) {
        context = ctx;
        offerListList = offerLists;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        if (viewType == VIEW_TYPE_ITEM) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notifications, parent, false);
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
        // For a footer this is null, which is harmless because the instanceof check below skips
        // binding for it.
        final NotificationModel.OfferList dataObject = offerListList.get(holder.getAdapterPosition());
        if (holder instanceof DataObjectHolder) {
            final DataObjectHolder dataHolder = (DataObjectHolder) holder;
            // The row's progress indicator is hidden once Picasso either finishes or fails, so it
            // does not keep spinning on a URL that cannot load.
            Picasso.with(context).load(dataObject.getImage()).placeholder(R.drawable.default_back).into(dataHolder.imgrowoffers, new Callback() {
                @Override
                public void onSuccess() {
                    dataHolder.imgProgress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    dataHolder.imgProgress.setVisibility(View.GONE);
                }
            });

            // Title and added-on values must be non-null, because trim is called on them.
            dataHolder.tvOffertitle.setText(dataObject.getTitle().trim());
            dataHolder.etaddedOn.setText(dataObject.getAddedOn().trim());
        }

    }

    @Override
    public int getItemCount() {
        return offerListList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries give VIEW_TYPE_LOADING and all others VIEW_TYPE_ITEM, so three offers plus
        // a trailing null show three rows and one footer.
        return offerListList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }


    public void setOnItemClickListener(final OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    /**
     * Each holder reads this field when it is clicked rather than capturing it, so a listener set
     * after rows were created still receives their taps.
     */
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imgrowoffers;
        android.widget.TextView tvOffertitle;
        TextView etaddedOn;
        ProgressBar imgProgress;

        DataObjectHolder(View itemView) {
            super(itemView);
            imgrowoffers = itemView.findViewById(R.id.imgrowoffers);
            tvOffertitle = itemView.findViewById(R.id.tvOffertitle);
            etaddedOn = itemView.findViewById(R.id.etaddedOn);
            itemView.setOnClickListener(this);
            imgProgress = itemView.findViewById(R.id.imgProgress);
        }

        @Override
        public void onClick(View v) {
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
