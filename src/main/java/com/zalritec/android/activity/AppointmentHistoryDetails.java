/*
 * Shows the details of one booked appointment. It reads the user id and premium flag from shared
 * preferences and the booking id from the launching intent, fetches that booking with a Retrofit
 * call, and fills the screen from the first booking in the reply. The doctor's phone number,
 * booking id and doctor id kept from that reply feed the taps that dial the doctor or open the
 * medicines, health tracker or doctor profile screens. Tapping the status, when it is left
 * clickable, asks for confirmation and sends a cancel request, which on success reloads the
 * details. With no network, either request waits behind a retry dialog, and onDestroy cancels the
 * detail call and closes any dialogs still open.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.AppHistoryDetailsModel;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentHistoryDetails extends AppCompatActivity {

    Toolbar toolbar;
    ProgressBar pbdload;
    ScrollView scrolltext;
    TextView docName, docTimeDate, docStatus, docAddress, docNote, docProfession,
            tvLine1, tvLine2, tvLine3, tvLine4;
    LinearLayout premiumTABs, docPresicpition, docActivity, docSchedule, noteLIN;
    CircleImageView historyDocIMG;
    ImageView contactIMG;
    View view3;

    Menu optionsMenu;
    Global global;
    SharedPreferences mprefs;
    /**
     * userID and userPremium come from shared preferences in onCreate, and bookID comes from the
     * intent and picks the booking to fetch. doctorID is filled only when a booking loads.
     */
    String userID = "", bookID = "", userPremium = "", doctorID = "";
    /**
     * type starts as "DEF" and is replaced by the intent's TYPE extra; onBackPressed reads it.
     * BookID is the id returned in the reply, not the one passed in, and it is what the cancel
     * request and the medicines and tracker screens receive. Like phoneNumber, it stays empty
     * until a detail load succeeds.
     */
    String type = "DEF", BookID = "", phoneNumber = "";
    ProgressDialog pdCancel;
    /**
     * Holds the most recently shown retry dialog so that onDestroy can close it.
     */
    Dialog retryDialog;
    private AlertDialog alertDialog;
    /**
     * Each new load or cancel replaces these references, so they always point at the latest
     * request of each kind.
     */
    Call<AppHistoryDetailsModel> call;
    Call<HelpModel> cancelCall;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointmenthistory_details);
        // Global is initialised with this activity before getInstance is called. Every later
        // network check and toast goes through it.
        Global.initializeInstance(this);
        global = Global.getInstance();
        // init must run before the listeners below are attached, because it looks up every view
        // they use.
        init();

        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        userID = mprefs.getString(Constant.USER_ID, "");
        userPremium = mprefs.getString(Constant.USER_PREMIUM, "");

        // Without extras, type stays "DEF" and bookID stays empty, and the fetch is still sent
        // with that empty id.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            type = extras.getString("TYPE");
            bookID = extras.getString("BookID");
        }

        // With no network, retryInternet(0) runs AppHistoryCall later from its Retry button
        // instead.
        if (global.isNetworkAvailable()) {
            AppHistoryCall();
        } else {
            retryInternet(0);
        }

        // These listeners read BookID and doctorID when tapped, not when attached. They therefore
        // pass whatever the latest successful load stored, or empty strings if none has succeeded.
        docPresicpition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent I = new Intent(AppointmentHistoryDetails.this, Medicines.class);
                I.putExtra("BookID", BookID);
                I.putExtra("TYPE", "NORMAL");
                startActivity(I);
            }
        });

        docActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent I = new Intent(AppointmentHistoryDetails.this, HealthTrackerActivity.class);
                I.putExtra("BookID", BookID);
                I.putExtra("TYPE", "NORMAL");
                startActivity(I);
            }
        });

        // Passes the doctor id, with TYPE in lower case "normal", unlike the two handlers above.
        docSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent I = new Intent(AppointmentHistoryDetails.this, DoctorDetailsActivity.class);
                I.putExtra("DOCID", doctorID);
                I.putExtra("TYPE", "normal");
                startActivity(I);
            }
        });

        contactIMG.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; it does not place
                // the call.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneNumber));
                startActivity(intent);
            }
        });

        // The listener exists from the start, but AppHistoryCall sets clickability from the loaded
        // status. So in practice this confirmation opens only for a status of "cancel".
        docStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentHistoryDetails.this);
                    builder.setMessage("Are you sure you want to Cancel this Appointment?");
                    builder.setCancelable(false);
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The network is checked when Yes is pressed. With none,
                            // retryInternet(1) repeats the cancel from its Retry button. The
                            // confirmation is dismissed in both cases.
                            if (global.isNetworkAvailable()) {
                                CancelAppointCall();
                            } else {
                                retryInternet(1);
                            }
                            alertDialog.dismiss();
                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            alertDialog.dismiss();
                        }
                    });
                    // The field is assigned before show so that both button handlers dismiss this
                    // same instance.
                    alertDialog = builder.create();
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows a progress dialog that can't be dismissed, then sends "cancel_booking" with the user
     * id and the BookID from the last load. When msgcode is "0", it toasts the server message and
     * calls AppHistoryCall, so the status text and its clickability come from the server's new
     * state. Any other code only shows the message.
     */
    private void CancelAppointCall() {
        pdCancel = new ProgressDialog(this);
        pdCancel.setCancelable(false);
        pdCancel.setMessage("Loading...");
        pdCancel.show();
        cancelCall = ApiClient.getClient().create(HEALTHApi.class)
                .CancelAppointmentAPI("cancel_booking", userID, BookID);
        cancelCall.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                try {
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        global.showToast(response.body().getMessage());
                        AppHistoryCall();
                    } else {
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }
                // Dismissed after the try/catch so the progress dialog closes whether the reply
                // was handled or threw.
                pdCancel.dismiss();
            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {
                // cancelCall is not cancelled in onDestroy, so this check only matters if it is
                // cancelled elsewhere.
                if (!cancelCall.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pdCancel != null) {
                        if (pdCancel.isShowing()) {
                            pdCancel.dismiss();
                        }
                    }
                }
            }
        });
    }

    /**
     * Hides the content and shows the progress bar on every load, including the reload after a
     * cancel, then requests "booking_detail" for userID and bookID.
     */
    private void AppHistoryCall() {
        scrolltext.setVisibility(View.GONE);
        pbdload.setVisibility(View.VISIBLE);
        call = ApiClient.getClient().create(HEALTHApi.class)
                .AppHistoryDetailsAPI("booking_detail", userID, bookID);
        call.enqueue(new Callback<AppHistoryDetailsModel>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(Call<AppHistoryDetailsModel> call, Response<AppHistoryDetailsModel> response) {
                // Any null in the body or its fields ends up in the catch below, which shows the
                // failure toast. The progress bar is still hidden afterwards, but the scroll view
                // stays hidden.
                try {
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        // Only index 0 of the booking list is used. An empty list shows the server
                        // message and leaves the content hidden.
                        if (response.body().getBookingData().size() > 0) {

                            // optionsMenu is set only in onPrepareOptionsMenu, so it may still be
                            // null if the response arrives first. The inner catch keeps that from
                            // skipping the rest of the screen.
                            try {
                                optionsMenu.findItem(R.id.action_id_name).setTitle("Id: #" + response.body().getBookingData().get(0).getAppointmentID().trim());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Stored trimmed for the click handlers set up in onCreate. They
                            // replace the empty defaults only on this successful path.
                            phoneNumber = response.body().getBookingData().get(0).getDoctor_phone().trim();
                            BookID = response.body().getBookingData().get(0).getBookID().trim();
                            doctorID = response.body().getBookingData().get(0).getDoctorID().trim();

                            docName.setText(response.body().getBookingData().get(0).getDoctorName().trim());
                            docTimeDate.setText(response.body().getBookingData().get(0).getConsultDate().trim() + " - " + response.body().getBookingData().get(0).getConsultTime().trim());
                            docProfession.setText(response.body().getBookingData().get(0).getDoctor_speci());
                            docStatus.setText(response.body().getBookingData().get(0).getStatus().trim());

                            // Colour and clickability come from the trimmed status, ignoring case.
                            // "Canceled" gets the primary colour and is not clickable; any other
                            // text goes green and is not clickable. Then the check below turns
                            // "cancel" back to the primary colour and makes it clickable, which
                            // makes it the only status that opens the cancel confirmation.
                            if (response.body().getBookingData().get(0).getStatus().trim().equalsIgnoreCase("Canceled")) {
                                docStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                                docStatus.setClickable(false);
                            } else {
                                docStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                docStatus.setClickable(false);
                            }

                            if (response.body().getBookingData().get(0).getStatus().trim().equalsIgnoreCase("cancel")) {
                                docStatus.setClickable(true);
                                docStatus.setTextColor(getResources().getColor(R.color.colorPrimary));
                            }

                            docAddress.setText(response.body().getBookingData().get(0).getAddress().trim());
                            docNote.setText(response.body().getBookingData().get(0).getRemark().trim());
                            tvLine1.setText(response.body().getBookingData().get(0).getPline1().trim());
                            tvLine2.setText(response.body().getBookingData().get(0).getPline2().trim());
                            tvLine3.setText(response.body().getBookingData().get(0).getPline3().trim());
                            tvLine4.setText(response.body().getBookingData().get(0).getPline4().trim());

                            // The note row and its divider view3 are hidden when the trimmed
                            // remark is empty, and shown otherwise.
                            if (response.body().getBookingData().get(0).getRemark().trim().equalsIgnoreCase("")) {
                                noteLIN.setVisibility(View.GONE);
                                view3.setVisibility(View.GONE);
                            } else {
                                noteLIN.setVisibility(View.VISIBLE);
                                view3.setVisibility(View.VISIBLE);
                            }

                            // The image is loaded only for a non-empty URL, with user_icon shown
                            // while loading. Otherwise historyDocIMG keeps whatever the layout
                            // gives it.
                            if (!response.body().getBookingData().get(0).getDoctorImage().trim().isEmpty()) {
                                Picasso.with(AppointmentHistoryDetails.this)
                                        .load(response.body().getBookingData().get(0).getDoctorImage().trim())
                                        .noFade()
                                        .placeholder(R.drawable.user_icon)
                                        .into(historyDocIMG);

                            }

                            // The content is revealed only at the end of the successful path. An
                            // exception anywhere above leaves it hidden.
                            scrolltext.setVisibility(View.VISIBLE);
                            // The premium tabs are hidden unless the stored flag equals "Premium",
                            // ignoring case. Nothing in this class shows them again.
                            if (!userPremium.equalsIgnoreCase("Premium")) {
                                premiumTABs.setVisibility(View.GONE);
                            }

                        } else {
                            global.showToast(response.body().getMessage());
                        }
                    } else {
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }
                // Runs after every response, successful or not, so the progress bar never stays up
                // once a reply has arrived.
                pbdload.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<AppHistoryDetailsModel> call, Throwable t) {
                // onDestroy cancels this call, and a cancelled call reports here. The check keeps
                // that case from toasting or touching views of a closing screen.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 320 is handled. Each result is checked in order: a granted one opens
        // the dialer if phoneNumber is non-empty, and a denied one shows a toast. Both cases are
        // logged.
        if (requestCode == 320) {

            for (int i = 0; i < permissions.length; i++) {

                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {

                    if (!phoneNumber.equalsIgnoreCase("")) {
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel: " + phoneNumber)));
                    }

                    Log.d("Permissions", "Permission Granted: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {

                    Toast.makeText(this, "Call Permission Denied!", Toast.LENGTH_SHORT).show();
                    Log.d("Permissions", "Permission Denied: " + permissions[i]);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the action_id_name item whose title AppHistoryCall sets to the
        // appointment id.
        getMenuInflater().inflate(R.menu.menu_history, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is stored here so that the detail response can later change the id item's
        // title.
        optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    private void init() {
        toolbar = findViewById(R.id.toolbar);
        pbdload = findViewById(R.id.pbdload);
        scrolltext = findViewById(R.id.scrolltext);
        historyDocIMG = findViewById(R.id.historyDocIMG);
        contactIMG = findViewById(R.id.contactIMG);
        docName = findViewById(R.id.docName);
        docTimeDate = findViewById(R.id.docTimeDate);
        docStatus = findViewById(R.id.docStatus);
        docAddress = findViewById(R.id.docAddress);
        docNote = findViewById(R.id.docNote);
        docProfession = findViewById(R.id.docProfession);

        tvLine1 = findViewById(R.id.tvLine1);
        tvLine2 = findViewById(R.id.tvLine2);
        tvLine3 = findViewById(R.id.tvLine3);
        tvLine4 = findViewById(R.id.tvLine4);

        premiumTABs = findViewById(R.id.premiumTABs);
        docPresicpition = findViewById(R.id.docPresicpition);
        docActivity = findViewById(R.id.docActivity);
        docSchedule = findViewById(R.id.docSchedule);
        view3 = findViewById(R.id.view3);
        noteLIN = findViewById(R.id.noteLIN);

        // setSupportActionBar makes the toolbar the action bar, so getSupportActionBar can enable
        // the up arrow. onOptionsItemSelected handles that arrow.
        toolbar.setTitle("Appointment");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * type 0 retries the detail fetch and any other value retries the cancel. The dialog can't be
     * dismissed by back or by touching outside, so it closes once Retry finds a network, or with
     * the screen.
     */
    public void retryInternet(final int type) {
        final Dialog dialog = new Dialog(this);
        // Each call replaces the stored reference, so onDestroy closes only the latest retry
        // dialog.
        retryDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetryinternet = dialog.findViewById(R.id.btnRetryinternet);

        btnRetryinternet.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Retry checks the network again. The dialog stays open and only toasts until a
                // network is found.
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    if (type == 0) {
                        AppHistoryCall();
                    } else {
                        CancelAppointCall();
                    }
                } else {
                    global.showToast("No internet");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened with TYPE "appointment" (any case), back starts MainActivity
        // and finishes this screen. Otherwise it takes the default back path and then calls
        // finish.
        if (type.equalsIgnoreCase("appointment")) {
            startActivity(new Intent(AppointmentHistoryDetails.this,
                    MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Only the detail call is cancelled here; a cancel request in flight keeps running, but its
        // progress dialog and the retry dialog, if still showing, are closed with this screen.
        Log.e("destroydone", "yes");
        if (call != null)
            call.cancel();
        if (pdCancel != null && pdCancel.isShowing())
            pdCancel.dismiss();
        if (retryDialog != null && retryDialog.isShowing())
            retryDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so it follows the same TYPE rule as
        // the back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
