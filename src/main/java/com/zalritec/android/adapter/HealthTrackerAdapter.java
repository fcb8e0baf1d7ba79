/*
 * Lists health-tracker entries, each row a title, a remark and a round image loaded with Picasso,
 * and sends row taps to a listener with action code 0. getItemViewType returns 2 for every
 * position, so every entry is bound as a tracker row and the row_progbar branch in
 * onCreateViewHolder is never picked by this adapter's own typing. The list given to the
 * constructor is read directly for the count and for binding.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.HealthTrackerModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HealthTrackerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HealthTrackerModel.HealthList> pDATA;
    private Context context;

    public HealthTrackerAdapter(Context context, List<HealthTrackerModel.HealthList> paramData) {
        this.pDATA = paramData;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_health_tracker, parent, false);
            return new ProductHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_progbar, parent, false);

            return new Footer(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Reads by the holder's current adapter position rather than the position argument.
        final HealthTrackerModel.HealthList c = pDATA.get(holder.getAdapterPosition());

        if (holder instanceof ProductHolder) {
            ProductHolder mHolder = (ProductHolder) holder;
            mHolder.healthName.setText(c.getTitle().trim());
            mHolder.healthData.setText(c.getRemark().trim());
            // Errors while starting the image load are logged and the row shows default_back, so one
            // bad image string does not stop the rest of the bind.
            try{
                Picasso.with(context).load(c.getImage().trim()).placeholder(R.drawable.default_back).noFade().into(mHolder.healthImg);

            }catch (Exception ec){
                ec.printStackTrace();
                // Cancelling any earlier load keeps it from covering default_back on this recycled
                // view.
                Picasso.with(context).cancelRequest(mHolder.healthImg);
                mHolder.healthImg.setImageResource(R.drawable.default_back);
            }
        }
    }

    private class ProductHolder extends RecyclerView.ViewHolder {
        TextView healthName, healthData;
        CircleImageView healthImg;

        ProductHolder(View itemView) {
            super(itemView);
            healthName = itemView.findViewById(R.id.healthName);
            healthData = itemView.findViewById(R.id.healthData);
            healthImg = itemView.findViewById(R.id.healthImg);

            // The listener is read at tap time, so one set after rows are created still gets their
            // taps.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // Every tap from this adapter carries action 0.
                        mOnItemClickListener.onItemClick(v, getAdapterPosition(), 0);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return pDATA.size();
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
        // Ids equal positions, so they change when earlier items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Always type 2, whatever the entry, so onCreateViewHolder always inflates
        // row_health_tracker.
        return 2;
    }

    public interface OnItemClickListener {
        /**
         * position is the adapter position at tap time; Action says which control was tapped, and
         * only 0 is sent here.
         */
        void onItemClick(View view, int position, int Action);
    }

    /**
     * Null until setOnItemClickListener runs; taps are ignored while it is null.
     */
    private OnItemClickListener mOnItemClickListener;
}
