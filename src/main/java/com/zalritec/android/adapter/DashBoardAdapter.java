/*
 * Shows dashboard icons in a list, each row a trimmed name and an image loaded with Picasso. Taps
 * on a row are reported by position to a listener set through setClickListener. There is one row
 * layout and no footer type, and the list handed to the constructor is used as is for counts and
 * binds.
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
import com.zalritec.android.model.DashBoardModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class DashBoardAdapter extends RecyclerView.Adapter<DashBoardAdapter.ViewHolder> {
    private DashBoardListener mOnItemClickListener;
    private List<DashBoardModel.IconList> original_items = new ArrayList<>();
    private Context ctx;

    public DashBoardAdapter(Context context, List<DashBoardModel.IconList> items) {
        ctx = context;
        original_items = items;
    }

    public void setClickListener(final DashBoardListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_dash_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DashBoardModel.IconList c = original_items.get(position);
        holder.dashName.setText(c.getName().trim());
        // An empty image string skips the load and shows the layout's own image.
        if (!c.getImage().isEmpty()) {
            // A whitespace-only image string passes the isEmpty test and reaches load as an empty
            // path, which Picasso rejects with an exception; the catch logs it and the bind goes
            // on.
            try {
                // default_back shows while loading and stays if the load fails.
                Picasso.with(ctx).load(c.getImage().trim()).placeholder(R.drawable.default_back).error(R.drawable.default_back).into(holder.dashImg);
            }catch (Exception ec){
                ec.printStackTrace();
            }
        } else {
            // Cancelling stops a pending load for this recycled view from replacing default_back
            // later.
            Picasso.with(ctx).cancelRequest(holder.dashImg);
            holder.dashImg.setImageResource(R.drawable.default_back);
        }
    }

    @Override
    public int getItemCount() {
        return original_items.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an item's id changes when items before it are added or removed.
        return position;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        TextView dashName;
        ImageView dashImg;

        ViewHolder(View itemView) {
            super(itemView);
            dashName = itemView.findViewById(R.id.dashName);
            dashImg = itemView.findViewById(R.id.dashImg);

            // The whole row is the tap target; while the listener is null, taps do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, getAdapterPosition());
                    }
                }
            });
        }
    }

    public interface DashBoardListener {
        void onItemClick(View view, int position);
    }
}
