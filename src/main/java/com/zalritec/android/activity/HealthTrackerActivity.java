/*
 * Shows the health tracker items for one booking in a list, fetched once from the server using the
 * stored user ID and the booking ID from the intent. onCreate binds the views through init and
 * then either sends the request or, when offline, shows a blocking retry dialog that sends it once
 * the network is back. A successful reply refills the list the adapter reads and shows the header
 * with the appointment number. It also stores the server's booking ID in finalBookId, which both
 * the row click and the header click pass on. Back navigation goes to MainActivity when the
 * intent's TYPE was "health".
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.adapter.HealthTrackerAdapter;
import com.zalritec.android.model.HealthTrackerModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HealthTrackerActivity extends AppCompatActivity{
    /**
     * Backing list shared with the adapter; a reply refills it in place with clear then addAll, so
     * the adapter keeps reading the same list object.
     */
    List<HealthTrackerModel.HealthList> healthTrackerModelList;
    RecyclerView healthRecycle;
    private LinearLayoutManager layoutManager;
    HealthTrackerAdapter adapter;
    Global global;
    Toolbar toolbar;
    /**
     * Kept so onDestroy can cancel a request still in flight; onFailure then sees isCanceled and
     * leaves the views alone.
     */
    Call<HealthTrackerModel> call;
    boolean canLoadMore= true;
    int pageCode = 0;
    int curSIZE=0;
    AlertDialog trackerDialog;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    SharedPreferences mprefs;
    String strUserId="";
    /**
     * Read from the intent extras: type decides where back navigation goes, and BookID is sent
     * with the list request.
     */
    String type="DEF",BookID="";
    RelativeLayout toprel;
    TextView AppointmentNAME;


    /**
     * Booking ID as returned by the server, empty until a successful reply; it is forwarded to the
     * detail screen and to appointment history.
     */
    String finalBookId = "";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_tracker);
        Global.initializeInstance(this);
        global = Global.getInstance();
        mprefs = this.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        // init must run before any view field is used, starting with toprel just below.
        init();
        strUserId = mprefs.getString(Constant.USER_ID,"");

        // The header stays hidden until a successful reply supplies the appointment number.
        toprel.setVisibility(View.GONE);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle!= null) {
            type = bundle.getString("TYPE");
            BookID = bundle.getString("BookID");
        }

        healthRecycle.setHasFixedSize(true);
        healthRecycle.setItemAnimator(new DefaultItemAnimator());
        healthRecycle.setLayoutManager(layoutManager);

        // The adapter is attached in every branch, so the list has one even while offline; only
        // the online branch requests data at once.
        if(adapter == null){
            healthTrackerModelList  = new ArrayList<>();
            adapter = new HealthTrackerAdapter(this, healthTrackerModelList);
            if(global.isNetworkAvailable()) {
                healthRecycle.setAdapter(adapter);
                Log.e("dkdkd","ckckkc");
                HealthTrackerCall();
            }
            else{
                healthRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                retry();
            }
        }
        else{
            healthRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        adapter.setOnItemClickListener(new HealthTrackerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, int action) {
                // NO_POSITION comes, for example, from a row being removed. The model's ID, title
                // and image must be non-null because they are trimmed.
                if(v != null && position != RecyclerView.NO_POSITION){
                    Intent detailIntent = new Intent(HealthTrackerActivity.this, HealthTrackerDetails.class);
                    detailIntent.putExtra("h_ID", healthTrackerModelList.get(position).getHID().trim());
                    detailIntent.putExtra("NAME", healthTrackerModelList.get(position).getTitle().trim());
                    detailIntent.putExtra("IMAGE", healthTrackerModelList.get(position).getImage().trim());
                    detailIntent.putExtra("book_ID",finalBookId);
                    startActivity(detailIntent);
                }
            }
        });

        // The header opens the appointment history for the server's booking ID, always with TYPE
        // "NORMAL".
        toprel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent appoint = new Intent(HealthTrackerActivity.this,AppointmentHistoryDetails.class);
                appoint.putExtra("BookID", finalBookId);
                appoint.putExtra("TYPE","NORMAL");
                startActivity(appoint);
            }
        });
    }

    /**
     * Shows the spinner and requests the "health_tracker" list for the stored user and the
     * intent's booking ID; the reply is handled on the callback below.
     */
    private void HealthTrackerCall(){
        pbdload.setVisibility(View.VISIBLE);
        call = ApiClient.getClient().create(HEALTHApi.class).HealthTrackerAPI("health_tracker",strUserId,BookID);
        call.enqueue(new Callback<HealthTrackerModel>() {
            @Override
            public void onResponse(Call<HealthTrackerModel> call, Response<HealthTrackerModel> response) {
                pbdload.setVisibility(View.GONE);
                try {
                    // Msgcode "0" means success; any other code shows the server message and the
                    // not-found view. A null body throws here and lands in the catch, which also
                    // shows not-found.
                    if(response.body().getMsgcode().equalsIgnoreCase("0")){
                        AppointmentNAME.setText("Appointment ID (#"+response.body().getBookNo().trim()+")");
                        finalBookId = response.body().getBookID().trim();
                        toprel.setVisibility(View.VISIBLE);
                        // The header was just made visible, but an empty list hides it again and
                        // shows the not-found view instead.
                        if(response.body().getHealthList().size() > 0){
                            healthTrackerModelList.clear();
                            healthTrackerModelList.addAll(response.body().getHealthList());
                            adapter.notifyDataSetChanged();
                        }
                        else{
                            toprel.setVisibility(View.GONE);
                            lyt_not_found.setVisibility(View.VISIBLE);
                            global.showToast(response.body().getMessage());
                        }
                    }
                    else{
                        toprel.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.VISIBLE);
                        global.showToast(response.body().getMessage());

                    }
                }
                catch (Exception e){
                    toprel.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<HealthTrackerModel> call, Throwable t) {
                // A call cancelled by onDestroy is skipped entirely, including hiding the spinner,
                // since the activity is going away.
                if(!call.isCanceled()){
                    t.printStackTrace();
                    toprel.setVisibility(View.GONE);
                    global.showToast("Error Occured. try after some time.");
                    if(pbdload != null)pbdload.setVisibility(View.GONE);
                }
            }
        });
    }


    private void init() {
        healthRecycle = findViewById(R.id.healthRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        toprel = findViewById(R.id.toprel);
        AppointmentNAME = findViewById(R.id.AppointmentNAME);
        layoutManager = new LinearLayoutManager(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Health Tracker");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * A dialog that cannot be dismissed by back or an outside touch; the retry button closes it
     * and resends the request only when the network is available, otherwise it shows a toast and
     * stays open.
     */
    private void retry() {
        final Dialog dialog = new Dialog(HealthTrackerActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(global.isNetworkAvailable()){
                    dialog.dismiss();
                    HealthTrackerCall();
                }
                else{
                    global.showToast("No internet!");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed(){
       // With TYPE "health" this screen returns to a fresh MainActivity; any other type takes
       // normal back navigation.
       if(type.equalsIgnoreCase("health")){
           startActivity(new Intent(HealthTrackerActivity.this,MainActivity.class));
           finish();
       }else{
           super.onBackPressed();
           finish();
       }
    }

    @Override
    public void onDestroy() {
        Log.e("destroydone","yes");
        if(call!=null){call.cancel();};
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow goes through onBackPressed, so the "health" rule applies to it
        // too.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
