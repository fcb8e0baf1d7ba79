/*
 * Lists speciality categories in a RecyclerView, one row per entry, each with a name, a
 * description and a circular icon loaded by Picasso. The adapter has a single view type and no
 * click handling of its own; the row's ripple container is kept in the public field lyt_parent.
 */
package com.zalritec.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.model.SpecialModel;
import com.balysv.materialripple.MaterialRippleLayout;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class SpecialityAdapter extends RecyclerView.Adapter<SpecialityAdapter.ViewHolder> {

    /**
     * The constructor replaces this empty list with its argument and keeps that list by reference.
     * Entries must be non-null, because binding reads their fields directly.
     */
    private List<SpecialModel.CategoryList> original_items = new ArrayList<>();
    private Context ctx;

    public SpecialityAdapter(Context context, List<SpecialModel.CategoryList> items) {
        this.ctx = context;
        original_items = items;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView specialtitle, specialdesc;
        CircleImageView specialIMG;
        public MaterialRippleLayout lyt_parent;
        public ViewHolder(View v) {
            super(v);
            specialtitle = v.findViewById(R.id.specialtitle);
            specialdesc = v.findViewById(R.id.specialdesc);
            specialIMG = v.findViewById(R.id.specialIMG);
            lyt_parent = v.findViewById(R.id.lyt_parent);
        }
    }

    @Override
    public SpecialityAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_specials_item,
                parent, false);
        SpecialityAdapter.ViewHolder vh = new SpecialityAdapter.ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(SpecialityAdapter.ViewHolder vh, int i) {
        // Name and description are trimmed before display, so both must be non-null.
        SpecialModel.CategoryList p = original_items.get(i);
        vh.specialtitle.setText(p.getName().trim());
        vh.specialdesc.setText(p.getDesc().trim());
        // An empty icon skips the image request and shows ic_notif, as a failed load does.
        if (!p.getIcon().isEmpty()) {
            Picasso.with(ctx).load(p.getIcon().trim())
                    .error(R.drawable.ic_notif)
                    .noFade().into(vh.specialIMG);
        } else {
            // Cancelling stops a pending load from a previously bound row from overwriting the
            // fallback icon on this recycled view.
            Picasso.with(ctx).cancelRequest(vh.specialIMG);
            vh.specialIMG.setImageResource(R.drawable.ic_notif);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, e.g. the third row has id 2, so a row's id changes whenever
        // entries are inserted or removed above it.
        return position;
    }

    @Override
    public int getItemCount() {
        return original_items.size();
    }

}
