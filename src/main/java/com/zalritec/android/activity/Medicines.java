/*
 * Shows the prescribed medicines for one appointment. onCreate binds the views through init, reads
 * the stored user id and the TYPE and BookID intent extras, and then takes one of two paths: it
 * calls MedicineCall directly, or, when offline, opens the retry dialog, which calls MedicineCall
 * once the network is back. The Retrofit callback refills the list that MedicineAdapter shares and
 * reveals the appointment header. Clicking the header opens AppointmentHistoryDetails with the
 * book id the server returned. The pending call and the dialog are kept in fields so onDestroy can
 * cancel and dismiss them, and back navigation depends on the TYPE extra.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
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
import com.zalritec.android.adapter.MedicineAdapter;
import com.zalritec.android.model.MedicinesModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.zalritec.android.util.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Medicines extends AppCompatActivity {
    private LinearLayoutManager layoutManager;
    Toolbar toolbar;
    SharedPreferences mprefs;
    RecyclerView medicineRecycle;
    MedicineAdapter adapter;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    RelativeLayout toprel;
    TextView AppointmentNAME;
    List<MedicinesModel.PreList> medicinesModelList;
    String strUserId="";
    Global global;
    /**
     * Keeps "DEF" only when the intent has no extras bundle; any bundle overwrites it, with null
     * if TYPE is absent.
     */
    String type="DEF";
    String BookID="";
    /**
     * Book id returned by the server, as opposed to BookID from the intent; it stays empty until a
     * response with msgcode "0" arrives.
     */
    String finalBookID="";
    Call<MedicinesModel> call;
    Dialog retryDialog;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_medicines);
        Global.initializeInstance(this);
        global = Global.getInstance();
        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        // init must run first because it assigns toprel, medicineRecycle and layoutManager, which
        // the following lines use.
        init();

        strUserId=mprefs.getString(Constant.USER_ID, "");
        // The header stays hidden until a successful response supplies the appointment number.
        toprel.setVisibility(View.GONE);
        Bundle extras= getIntent().getExtras();
        if (extras!=null)
        {
            type=extras.getString("TYPE");
            BookID=extras.getString("BookID");
            Log.e("ssssss",type+"  "+BookID);
        }
        medicineRecycle.setHasFixedSize(true);
        medicineRecycle.setItemAnimator(new DefaultItemAnimator());
        medicineRecycle.addItemDecoration(new SimpleDividerItemDecoration(this));
        medicineRecycle.setLayoutManager(layoutManager);

        if (adapter == null) {
            // This same list object is later cleared and refilled by the callback, so
            // notifyDataSetChanged is enough to redraw without creating a new adapter.
            medicinesModelList = new ArrayList<>();
            adapter = new MedicineAdapter(this, medicinesModelList);
            if (global.isNetworkAvailable()) {
                medicineRecycle.setAdapter(adapter);
                MedicineCall();
            } else {
                // Offline, the empty adapter is still attached so the list draws empty behind the
                // retry dialog.
                medicineRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                retry();
            }

        } else {
            medicineRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        adapter.setOnItemClickListener(new MedicineAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
               
            }

        });

        toprel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detailIntent = new Intent(Medicines.this, AppointmentHistoryDetails.class);
                // Passes the server's book id rather than the incoming BookID extra.
                detailIntent.putExtra("BookID",finalBookID);
                detailIntent.putExtra("TYPE","NORMAL");
                startActivity(detailIntent);
            }
        });
    }

    /**
     * Shows the spinner and posts the prescription request for the stored user id and the incoming
     * BookID. The call is kept in a field so onDestroy can cancel it.
     */
    private void MedicineCall() {

        HEALTHApi service = ApiClient.getClient().create(HEALTHApi.class);
        pbdload.setVisibility(View.VISIBLE);
        call = service.MedicinesAPI("prescription", strUserId, BookID);
        call.enqueue(new Callback<MedicinesModel>() {
            @Override
            public void onResponse(Call<MedicinesModel> call, Response<MedicinesModel> response) {
                pbdload.setVisibility(View.GONE);

                // A null body or field throws inside this try and lands in the catch, which hides
                // the header and shows the not-found layout.
                try {
                    // A msgcode of "0" is success. For a book number "42", the header reads
                    // "Appointment ID (#42)". A non-empty PreList replaces the list contents,
                    // while an empty one leaves the list as it was. A msgcode of "1" shows the
                    // not-found layout and the server message. Any other code changes nothing
                    // except hiding the spinner.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        finalBookID=response.body().getBookID().trim();
                        toprel.setVisibility(View.VISIBLE);
                        AppointmentNAME.setText("Appointment ID (#"+response.body().getBookNo().trim()+")");
                        if (response.body().getPreList().size() > 0) {
                            medicinesModelList.clear();
                            medicinesModelList.addAll(response.body().getPreList());
                            medicineRecycle.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                        }
                    } else if(response.body().getMsgcode().equalsIgnoreCase("1")){
                        toprel.setVisibility(View.GONE);
                        lyt_not_found.setVisibility(View.VISIBLE);
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e) {
                    toprel.setVisibility(View.GONE);
                    lyt_not_found.setVisibility(View.VISIBLE);
                    global.showToast("Error Occured. try after some time.");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<MedicinesModel> call, Throwable error) {
                // A cancelled call, which is what onDestroy produces, is ignored, so a closing
                // screen gets no toast. Other failures toast and hide the spinner if it exists.
                if(call.isCanceled())
                {

                }else {
                    error.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if(pbdload!=null)
                    {
                        pbdload.setVisibility(View.GONE);
                    }

                }
            }
        });
    }

    /**
     * Binds the views and sets the toolbar as the action bar. getSupportActionBar is only non-null
     * after setSupportActionBar, and the up arrow it enables arrives in onOptionsItemSelected as
     * android.R.id.home.
     */
    private void init() {
        medicineRecycle = findViewById(R.id.medicineRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found=findViewById(R.id.lyt_not_found);
        toprel=findViewById(R.id.toprel);
        AppointmentNAME=findViewById(R.id.AppointmentNAME);
        layoutManager = new LinearLayoutManager(this);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Medicines");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Opens a dialog that cannot be cancelled, so the Retry button is the only way to close it,
     * and only when the network is available. It is stored in retryDialog so onDestroy can dismiss
     * it.
     */
    private void retry() {
        // custom dialog
        final Dialog dialog = new Dialog(Medicines.this);
        retryDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    MedicineCall();
                } else {
                    global.showToast("No internet!");
                }
            }
        });
        dialog.show();

    }

    @Override
    public void onBackPressed() {
        // When opened with TYPE "prescription", back starts MainActivity and finishes this screen
        // instead of returning to the previous one.
        if (type.equalsIgnoreCase("prescription"))
        {
            startActivity(new Intent(Medicines.this,MainActivity.class));
            finish();
        }
        else
        {
            super.onBackPressed();
            finish();
        }
    }
    @Override
    public void onDestroy() {
        if (call != null) {
            // Cancelling makes Retrofit report onFailure with isCanceled true, which the callback
            // ignores.
            call.cancel();
        }
        if (retryDialog != null && retryDialog.isShowing()) {
            retryDialog.dismiss();
        }
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar arrow goes through onBackPressed so it follows the same TYPE-dependent
            // navigation.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
