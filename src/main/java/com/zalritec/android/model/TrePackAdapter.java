/*
 * Shows treatment packages in a RecyclerView and lets a tap on a row select or deselect it. The
 * selection and the running total live in TreatmentPackageActivity's static fields:
 * SelectedPackage holds comma-joined ids, TotalAmount is the sum of selected prices, and
 * tvTotalAmount shows that sum. A tap goes through the ViewHolder's click listener to toggle,
 * which updates both statics and the total text, then rebinds that row. onBindViewHolder then sets
 * the checkbox from the same id string.
 */
package com.zalritec.android.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.activity.TreatmentPackageActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Treatment package rows. A row is selected while its packageID is in
 * TreatmentPackageActivity.SelectedPackage, so the activity's resets of the selection also clear the rows.
 */
public class TrePackAdapter extends RecyclerView.Adapter<TrePackAdapter.ViewHolder> {

    private List<TrePackModel> pDATA;
    private Context context;

    public TrePackAdapter(Context context, List<TrePackModel> paramData) {
        this.pDATA = paramData;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_treatment_package, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every displayed value is trimmed, so padding in the data does not reach the screen.
        final TrePackModel c = pDATA.get(position);
        String rs = context.getString(R.string.Rs);
        holder.packageName.setText(c.getName().trim());
        // Example: with a price of " 500 " the label becomes the Rs string, a space, then "500".
        holder.packagePrice.setText(rs + " " + c.getPackage_price().trim());
        holder.packageMrp.setText("MRP " + rs + " " + c.getPackage_mrp().trim());
        holder.packageDesc.setText(c.getPackage_desc().trim());
        holder.packageTax.setText("Tax: " + c.getPackage_tax().trim());
        // The checked state comes from parsing SelectedPackage on each bind, not from a field on
        // the row. A recycled view therefore always shows the state of the package now bound to
        // it.
        holder.packageCheck.setChecked(selectedIds().contains(c.getPackageID().trim()));
    }

    /**
     * Example: with SelectedPackage "3,7", tapping package 7 priced 200 removes 7, subtracts 200
     * from TotalAmount and stores "3". Tapping package 9 priced 150 next stores "3,9" and adds
     * 150.
     */
    private void toggle(int position) {
        TrePackModel c = pDATA.get(position);
        String id = c.getPackageID().trim();
        // Integer.parseInt throws NumberFormatException if the trimmed price is empty or not a
        // whole number, such as "499.50". It runs before any state changes, so such a throw leaves
        // the selection and the total as they were.
        int price = Integer.parseInt(c.getPackage_price().trim());
        List<String> ids = selectedIds();
        // remove(Object) returns true only if the id was present, so one call both tests
        // membership and deselects. It removes the first match only.
        if (ids.remove(id)) {
            TreatmentPackageActivity.TotalAmount -= price;
        } else {
            ids.add(id);
            TreatmentPackageActivity.TotalAmount += price;
        }
        // Joining an empty list gives an empty string, which selectedIds reads as no selection.
        TreatmentPackageActivity.SelectedPackage = TextUtils.join(",", ids);
        TreatmentPackageActivity.tvTotalAmount.setText(context.getString(R.string.Rs) + " " + TreatmentPackageActivity.TotalAmount);
        // Rebinding only this row makes onBindViewHolder re-read SelectedPackage and update its
        // checkbox; other rows are not redrawn.
        notifyItemChanged(position);
    }

    /**
     * Builds a new mutable ArrayList on every call. Arrays.asList alone is fixed-size, so this
     * copy is what lets toggle add and remove ids. The isEmpty check is needed because split on an
     * empty string returns one blank element, which would count as a selected id.
     */
    private List<String> selectedIds() {
        List<String> ids = new ArrayList<>();
        if (!TreatmentPackageActivity.SelectedPackage.isEmpty()) {
            ids.addAll(Arrays.asList(TreatmentPackageActivity.SelectedPackage.split(",")));
        }
        return ids;
    }

    @Override
    public int getItemCount() {
        return pDATA.size();
    }

    /**
     * A non-static inner class, so its click listener can call the adapter's toggle.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView packageName, packagePrice, packageMrp, packageDesc, packageTax;
        CheckBox packageCheck;

        ViewHolder(View itemView) {
            super(itemView);
            packageName = itemView.findViewById(R.id.packageName);
            packagePrice = itemView.findViewById(R.id.packagePrice);
            packageMrp = itemView.findViewById(R.id.packageMrp);
            packageDesc = itemView.findViewById(R.id.packageDesc);
            packageTax = itemView.findViewById(R.id.packageTax);
            packageCheck = itemView.findViewById(R.id.packageCheck);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition returns NO_POSITION while the holder is being removed or
                    // the data is changing. The check skips such taps instead of indexing pDATA
                    // with -1.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        toggle(position);
                    }
                }
            });
        }
    }
}
