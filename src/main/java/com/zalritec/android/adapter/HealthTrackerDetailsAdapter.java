/*
 * Lists dated entries for one health tracker, each row showing the date, one shared image and a
 * send button whose look follows the entry's status. Rows whose display flag is "No" are dimmed
 * and made non-clickable, and all others are fully opaque and clickable. A row tap reaches the
 * listener as action 0; a send-button tap starts the button's loading animation and reaches it as
 * action 1, and a later bind with a status other than "No" shows the done state. Null list entries
 * become progress-bar footer rows.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.simplepass.loading_button_lib.customViews.CircularProgressButton;

import com.zalritec.android.R;
import com.zalritec.android.model.HealthTrackerDetailsModel;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class HealthTrackerDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<HealthTrackerDetailsModel.DateList> pDATA;
    private Context context;
    /**
     * One image for all rows, set by the constructor; every row loads this same image.
     */
    String IMAGE = "";

    public HealthTrackerDetailsAdapter(Context context, List<HealthTrackerDetailsModel.DateList> paramData, String image) {
        this.pDATA = paramData;
        this.context = context;
        this.IMAGE = image;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_health_tracker_details, parent, false);
            return new ProductHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_progbar, parent, false);

            return new Footer(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Null for a footer row, but used only inside the row branch.
        final HealthTrackerDetailsModel.DateList c = pDATA.get(holder.getAdapterPosition());

        if (holder instanceof ProductHolder) {
            ProductHolder mHolder = (ProductHolder) holder;

            mHolder.personName.setText(c.getDate().trim());
            // Always blank, replacing any text the view holds.
            mHolder.personData.setText("");

            // Load errors are logged, and the rest of the bind still runs.
            try {
                Picasso.with(context).load(IMAGE.trim()).noFade().placeholder(R.drawable.default_back).into(mHolder.personImg);
            } catch (Exception ec) {
                ec.printStackTrace();
            }

            // Both branches set clickable and alpha because a recycled holder keeps the values of
            // its last row; e.g. display "No" gives alpha 0.5 and no taps on the row or its
            // button.
            if (c.getDisplay().equalsIgnoreCase("No")) {
                mHolder.itemView.setClickable(false);
                mHolder.SendIMG.setClickable(false);
                mHolder.relative.setAlpha(0.5f);
            } else {
                mHolder.itemView.setClickable(true);
                mHolder.SendIMG.setClickable(true);
                mHolder.relative.setAlpha(1f);
            }

            // Status "No" shows a fresh send button, reverting one a recycled holder animated. Any
            // other value plays the button's done animation, then hides the button behind the done
            // icon. INVISIBLE keeps each view's space in the layout.
            if (c.getStatus().equalsIgnoreCase("No")) {
                mHolder.SendIMG.revertAnimation();
                mHolder.imgDONE.setVisibility(View.INVISIBLE);
                mHolder.SendIMG.setVisibility(View.VISIBLE);
            } else {
                // The colour and the icon bitmap are built anew on each bind, with the icon
                // decoded from resources every time.
                mHolder.SendIMG.doneLoadingAnimation(ContextCompat.getColor(context, android.R.color.holo_green_dark), BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_done_white_48dp));
                mHolder.imgDONE.setVisibility(View.VISIBLE);
                mHolder.SendIMG.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class ProductHolder extends RecyclerView.ViewHolder {
        TextView personName, personData;
        CircleImageView personImg;
        CircularProgressButton SendIMG;
        ImageView imgDONE;
        CardView card_view;
        RelativeLayout relative;

        ProductHolder(View itemView) {
            super(itemView);
            personName = itemView.findViewById(R.id.personName);
            personData = itemView.findViewById(R.id.personData);
            personImg = itemView.findViewById(R.id.personImg);
            SendIMG = itemView.findViewById(R.id.SendIMG);
            imgDONE = itemView.findViewById(R.id.imgDONE);
            card_view = itemView.findViewById(R.id.card_view);
            relative = itemView.findViewById(R.id.relative);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, getAdapterPosition(), 0);
                    }
                }
            });

            // The button's own listener takes its taps, so they reach the listener as action 1,
            // not as a row tap.
            SendIMG.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null) {
                        // The loading animation starts only when a listener is set, before the
                        // listener is called; the next bind then reverts or completes it according
                        // to the status.
                        SendIMG.startAnimation();
                        mOnItemClickListener.onItemClick(v, getAdapterPosition(), 1);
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
        // Null entries map to type 1, the footer, and all others to type 2.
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
        // Ids equal positions, so they move when items shift.
        return position;
    }

    public interface OnItemClickListener {
        /**
         * action is 0 for a row tap and 1 for a send-button tap.
         */
        void onItemClick(View view, int position, int action);
    }

    private OnItemClickListener mOnItemClickListener;
}
