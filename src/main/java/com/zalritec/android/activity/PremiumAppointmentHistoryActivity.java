/*
 * Shows the signed-in user's appointment bookings as a paged list fetched from the server, and
 * lets the user cancel a booking or open related screens for it. onCreate reads the user id from
 * shared preferences, builds the adapter over mBookingLists and requests page 0. A scroll listener
 * asks for later pages by appending a null placeholder row, and the request callback swaps that
 * row for the results or undoes the page. The fields pageCode, curSIZE and canLoadMore carry this
 * paging state between the listener and the callback. A cancel request reloads the list from page
 * 0 when it succeeds, and an offline device gets a retry dialog that reruns the request it
 * blocked.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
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

import com.zalritec.android.R;
import com.zalritec.android.adapter.PremiumHistoryAdapter;
import com.zalritec.android.model.AppointmentHistoryModel;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PremiumAppointmentHistoryActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView appointmentHistoryRecycle;
    List<AppointmentHistoryModel.BookingList> mBookingLists;
    PremiumHistoryAdapter adapter;
    LinearLayoutManager layoutManager;
    ProgressBar pbdload;

    /**
     * Gates the scroll listener so it starts no new page request while one is pending or after the
     * list has ended.
     */
    boolean canLoadMore = true;
    /**
     * Zero-based page number sent to the server; 0 means a full reload, with the top progress bar
     * and full adapter refresh.
     */
    int pageCode = 0;
    /**
     * Index of the placeholder row for the pending page, equal to the list size just before the
     * placeholder was added.
     */
    int curSIZE = 0;

    String type = "DEF";
    LinearLayout lyt_not_found;

    SharedPreferences mprefs;
    String strUserId = "";
    /**
     * Kept in a field so a retry from the no-internet dialog can resend the same cancellation.
     */
    String cancelBookID = "";

    /**
     * The latest requests, held so onDestroy can cancel them and the callbacks can check whether
     * they were cancelled.
     */
    Call<AppointmentHistoryModel> call;
    Call<HelpModel> cancelCall;

    Global global;
    private android.support.v7.app.AlertDialog alertDialog;
    ProgressDialog pdCancel;
    Dialog retryDialog;

    String TYPE = "";

    /**
     * Public and static, so any code can ask for a reload; onResume acts on the value "Yes",
     * ignoring case.
     */
    public static String refresh = "";

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared first so the reload runs once per request, and the list restarts
        // from page 0.
        if (refresh.equalsIgnoreCase("Yes")) {
            refresh = "";
            mBookingLists.clear();
            pageCode = 0;
            if (global.isNetworkAvailable()){
                appointmentHistoryRecycle.setAdapter(adapter);
                Log.e("dkdkd", "ckckkc");
                AppointmentHistoryCall();
            }else {
                appointmentHistoryRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                retry(0);
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_history);

        Global.initializeInstance(this);
        global = Global.getInstance();

        init();

        // Check Shared Preferences.
        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        // An empty string is used when no user id is stored, and it is still sent with each
        // request.
        strUserId = mprefs.getString(Constant.USER_ID, "");

        Bundle bundle = getIntent().getExtras();
        if (bundle!=null){
            // A TYPE of "SUCCESS" makes back and the up arrow go to MainActivity instead of the
            // previous screen.
            TYPE = bundle.getString("TYPE");
        }

        appointmentHistoryRecycle.setHasFixedSize(true);
        appointmentHistoryRecycle.setItemAnimator(new DefaultItemAnimator());
        appointmentHistoryRecycle.setLayoutManager(layoutManager);

        // A new list is shared with the adapter, so later edits to mBookingLists followed by
        // notify calls are what the adapter shows.
        if (adapter == null){
            mBookingLists = new ArrayList<>();
            adapter = new PremiumHistoryAdapter(PremiumAppointmentHistoryActivity.this, mBookingLists);
            if (global.isNetworkAvailable()){
                appointmentHistoryRecycle.setAdapter(adapter);
                Log.e("dkdkd", "ckckkc");
                AppointmentHistoryCall();
            }else {
                appointmentHistoryRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                // Type 0 makes the retry button rerun the history request for the current
                // pageCode.
                retry(0);
            }

        }else{
            appointmentHistoryRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }


        appointmentHistoryRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (dy > 0) //check for scroll down
                {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore)
                    {
                        // True once the last row is at least partly on screen, for example 5
                        // visible rows starting at position 5 of 10 gives 10 >= 10.
                        if ( (visibleItemCount + pastVisibleItems) >= totalItemCount)
                        {
                            // Only when the last child's bottom edge is inside the list, with diff
                            // at most 0, does the next page load, so the user must reach the very
                            // end.
                            View endChild = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                            int diff = (endChild.getBottom() - recyclerView.getHeight());
                            if (diff <= 0)
                            {
                                if (global.isNetworkAvailable()){
                                    // Clearing the flag stops further scroll events from starting
                                    // another page request while this one is pending. A reply or a
                                    // failure sets it back to true, except a page that ends the list.
                                    canLoadMore = false;
                                    pageCode++;
                                    // Recorded before the placeholder is added, for example 10
                                    // rows give curSIZE 10 and the placeholder lands at index 10.
                                    curSIZE = adapter.getItemCount();
                                    // null item acts as a loading placeholder at the bottom
                                    mBookingLists.add(null);
                                    // Posted to run after the current scroll pass, since the
                                    // adapter should not be notified during a scroll callback.
                                    recyclerView.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemInserted(curSIZE);
                                            appointmentHistoryRecycle.smoothScrollToPosition(curSIZE);
                                        }
                                    });
                                    AppointmentHistoryCall();
                                }
                            }
                        }
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new PremiumHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                // Ignores clicks on views that no longer map to an adapter position.
                if ((v!=null)&&(position!=RecyclerView.NO_POSITION)){
                    // Each branch below chooses a target screen from the id of the clicked child
                    // view inside the row.
                    if (v.getId()==R.id.docSchedule){
                        Intent in = new Intent(PremiumAppointmentHistoryActivity.this,DoctorDetailsActivity.class);
                        in.putExtra("DOCID", mBookingLists.get(position).getDoctorID().trim());
                        in.putExtra("TYPE", "normal");
                        startActivity(in);
                    }

                    else if (v.getId()==R.id.cancelTxt){
                        try {
                            android.support.v7.app.AlertDialog.Builder builder = new AlertDialog.Builder(PremiumAppointmentHistoryActivity.this);
                            //set message for alert dialog
                            builder.setMessage("Are you sure you want to Cancel this Appointment?");
                            builder.setCancelable(false);

                            //performing positive action
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {

                                    // The booking id is read when Yes is pressed, from the row
                                    // position captured when the row was clicked.
                                    cancelBookID = mBookingLists.get(position).getBookID().trim();

                                    if (global.isNetworkAvailable()){
                                        Log.e("dkdkd", "ckckkc");
                                        CancelAppointCall();
                                    }else {
                                        // Type 1 makes the retry button resend the cancellation
                                        // for cancelBookID.
                                        retry(1);
                                    }

                                    // The field refers to the dialog created just below, which
                                    // exists by the time a button can be pressed.
                                    alertDialog.dismiss();
                                }
                            });

                            //performing cancel action
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    alertDialog.dismiss();
                                }
                            });


                            //create alert dialog
                            alertDialog = builder.create();
                            //show alert dialog
                            alertDialog.show();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }

                    else if (v.getId()==R.id.feedbackTxt){
                        Intent in = new Intent(PremiumAppointmentHistoryActivity.this,FeedbackActivity.class);
                        in.putExtra("BookID", mBookingLists.get(position).getBookID().trim());
                        in.putExtra("Image", mBookingLists.get(position).getDoctorImage().trim());
                        in.putExtra("Name", mBookingLists.get(position).getDoctorName().trim());
                        in.putExtra("Status", mBookingLists.get(position).getStatus().trim());
                        in.putExtra("Profession", mBookingLists.get(position).getDoctor_speci().trim());
                        startActivity(in);
                    }

                    else if (v.getId()==R.id.topLin){
                        // The row container and the doctor image both open the same details screen
                        // with the same extras.
                        Intent in = new Intent(PremiumAppointmentHistoryActivity.this,AppointmentHistoryDetails.class);
                        in.putExtra("BookID", mBookingLists.get(position).getBookID().trim());
                        in.putExtra("TYPE", "NORMAL");
                        startActivity(in);
                    }

                    else if (v.getId()==R.id.historyDocIMG){
                        Intent in = new Intent(PremiumAppointmentHistoryActivity.this,AppointmentHistoryDetails.class);
                        in.putExtra("BookID", mBookingLists.get(position).getBookID().trim());
                        in.putExtra("TYPE", "NORMAL");
                        startActivity(in);
                    }
                    else if (v.getId()==R.id.docPresicpition){
                        Intent in = new Intent(PremiumAppointmentHistoryActivity.this, Medicines.class);
                        in.putExtra("BookID", mBookingLists.get(position).getBookID().trim());
                        in.putExtra("TYPE", "NORMAL");
                        startActivity(in);

                    }
                    else if (v.getId()==R.id.docActivity){
                        Intent in = new Intent(PremiumAppointmentHistoryActivity.this,HealthTrackerActivity.class);
                        in.putExtra("BookID", mBookingLists.get(position).getBookID().trim());
                        in.putExtra("TYPE", "NORMAL");
                        startActivity(in);
                    }
                }
            }
        });
    }

    /**
     * Sends the cancellation for cancelBookID under a blocking progress dialog that the user
     * cannot dismiss.
     */
    private void CancelAppointCall(){
        pdCancel = new ProgressDialog(PremiumAppointmentHistoryActivity.this);
        pdCancel.setCancelable(false);
        pdCancel.setMessage("Loading...");
        pdCancel.show();

        // The action name "cancel_booking" goes with the user id and booking id.
        cancelCall = ApiClient.getClient().create(HEALTHApi.class).CancelAppointmentAPI("cancel_booking",strUserId,cancelBookID);
        cancelCall.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(@NonNull Call<HelpModel> call, @NonNull Response<HelpModel> response) {
                try {
                    // Code "0" is success: the list is emptied and reloaded from page 0 so the
                    // cancelled booking shows its new state.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")){
                        global.showToast(response.body().getMessage());
                        pageCode = 0;
                        mBookingLists.clear();
                        adapter.notifyDataSetChanged();
                        AppointmentHistoryCall();
                    }else {
                        global.showToast(response.body().getMessage());
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }
                // Outside the try so the progress dialog closes after either message or an
                // exception.
                pdCancel.dismiss();
            }

            @Override
            public void onFailure(@NonNull Call<HelpModel> call, @NonNull Throwable t) {
                // A call cancelled in onDestroy is ignored, so no toast appears for a screen that
                // is gone.
                if (!cancelCall.isCanceled()){
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pdCancel!=null && pdCancel.isShowing()){
                        pdCancel.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Requests one page for the current pageCode; the result is appended to mBookingLists, with
     * the placeholder handled for later pages.
     */
    private void AppointmentHistoryCall() {
        if (pageCode == 0){
            // The centre progress bar is shown only for the first page; later pages use the
            // placeholder row instead.
            pbdload.setVisibility(View.VISIBLE);
        }
        // The action name "user_booking" goes with the user id and page number.
        call = ApiClient.getClient().create(HEALTHApi.class).AppHistoryAPI("user_booking",strUserId,pageCode);
        call.enqueue(new Callback<AppointmentHistoryModel>() {
            @Override
            public void onResponse(@NonNull Call<AppointmentHistoryModel> call, @NonNull Response<AppointmentHistoryModel> response) {
                if (pageCode == 0){
                    pbdload.setVisibility(View.GONE);
                }

                try {
                    // A missing body throws here, and the catch below handles it as a failure.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")){

                        // Code "0" with rows appends them; with none, an empty list shows the
                        // not-found layout and stops paging.
                        if (response.body().getBookingList().size()>0){
                            mBookingLists.addAll(response.body().getBookingList());
                            if (pageCode == 0){
                                adapter.notifyDataSetChanged();
                            }else {
                                // Example: 10 rows, placeholder at 10, and 10 new rows give size
                                // 21; removing index 10 shifts the new rows down to 10..19, so 10
                                // rows are reported inserted at 10.
                                mBookingLists.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                                adapter.notifyItemRangeInserted(curSIZE, mBookingLists.size() - curSIZE);
                                appointmentHistoryRecycle.scrollToPosition(curSIZE);
                            }
                            // Paging resumes only after a non-empty page; the empty cases below
                            // leave it off.
                            canLoadMore = true;
                        }else if (mBookingLists.size()==0) {
                            lyt_not_found.setVisibility(View.VISIBLE);
                            canLoadMore = false;
                        }else if (pageCode > 0){
                            // An empty later page ends the list: its placeholder goes and paging
                            // stays off.
                            mBookingLists.remove(curSIZE);
                            adapter.notifyItemRemoved(curSIZE);
                        }

                    }else if (response.body().getMsgcode().equalsIgnoreCase("1")){
                        // Code "1" on a later page steps pageCode back and drops the placeholder,
                        // which is still the last row, so the same page is asked for on the next
                        // scroll.
                        if (pageCode > 0){
                            pageCode = pageCode-1;
                            mBookingLists.remove(mBookingLists.size() - 1);
                            // After the removal, the list size equals the placeholder's former
                            // index.
                            adapter.notifyItemRemoved(mBookingLists.size());
                            lyt_not_found.setVisibility(View.GONE);
                        }else {
                            // Code "1" on the first page means nothing to show, so the not-found
                            // layout appears.
                            lyt_not_found.setVisibility(View.VISIBLE);
                        }
                        canLoadMore = true;
                        // A full refresh follows the targeted removal so the adapter matches the
                        // list in both branches.
                        adapter.notifyDataSetChanged();
                        global.showToast(response.body().getMessage());
                    }
                }catch (Exception e){
                    // An HTTP error leaves the body null: handled as a failed call.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(@NonNull Call<AppointmentHistoryModel> call, @NonNull Throwable t) {
                // Skips requests cancelled in onDestroy, whose views must not be touched.
                if (!call.isCanceled()){
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload !=null ){
                        pbdload.setVisibility(View.GONE);
                    }
                    // A failed later page is undone as msgcode "1" does, so the next scroll asks
                    // for it again.
                    if (pageCode > 0){
                        pageCode = pageCode-1;
                        mBookingLists.remove(mBookingLists.size() - 1);
                        adapter.notifyItemRemoved(mBookingLists.size());
                        canLoadMore = true;
                    }
                }
            }
        });
    }

    /**
     * Binds the views and sets the layout manager and toolbar; it must run before onCreate
     * configures the RecyclerView.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        appointmentHistoryRecycle = findViewById(R.id.appointmentHistoryRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);

        layoutManager = new LinearLayoutManager(this);

        toolbar.setTitle("Appointment History");
        setSupportActionBar(toolbar);
        // Throws if the theme gives no action bar, which cannot happen here because the toolbar
        // was just set as the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Pending requests are cancelled so their callbacks do not update this activity after it
        // is destroyed, and its progress and retry dialogs, if still showing, are closed.
        if (call!=null){
            call.cancel();
        }
        if (cancelCall!=null){
            cancelCall.cancel();
        }
        if (pdCancel!=null && pdCancel.isShowing()){
            pdCancel.dismiss();
        }
        if (retryDialog!=null && retryDialog.isShowing()){
            retryDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // Routes the toolbar up arrow through onBackPressed so it follows the same TYPE rule
            // as the back key.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a no-internet dialog whose button reruns the request that was blocked: type 0 for the
     * history page, type 1 for the cancellation.
     */
    public void retry(final int type) {
        final Dialog dialog = new Dialog(this);
        // Only the latest dialog is kept, which is the one onDestroy closes.
        retryDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        // The dialog cannot be dismissed by back or an outside touch. It closes when the retry
        // button finds a network, or with the screen.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetryinternet = dialog.findViewById(R.id.btnRetryinternet);

        btnRetryinternet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog stays open until a network is found, so a failed check only shows a
                // toast.
                if (global.isNetworkAvailable()){
                    dialog.dismiss();
                    if (type==0){
                        AppointmentHistoryCall();
                    }else if (type==1){
                        CancelAppointCall();
                    }
                }else {
                    global.showToast("no internet");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // After a successful booking, back opens MainActivity and finishes this screen instead of
        // returning to the booking flow.
        if (TYPE.equalsIgnoreCase("SUCCESS")){
            startActivity(new Intent(PremiumAppointmentHistoryActivity.this, MainActivity.class));
            finish();
        }else {
            super.onBackPressed();
        }
    }
}
