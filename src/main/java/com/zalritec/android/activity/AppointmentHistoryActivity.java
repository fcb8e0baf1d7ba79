/*
 * Lists the user's bookings page by page from the "user_booking" API and lets each row be
 * rescheduled, cancelled or opened. Page 0 loads in onCreate. When the last row is fully shown,
 * the scroll listener appends a null placeholder row and asks for the next page; the response or
 * failure handler then removes that row. canLoadMore, pageCode and curSIZE are shared between the
 * listener and AppointmentHistoryCall so a scroll does not start another page request while one is
 * pending. Cancelling asks for confirmation, calls "cancel_booking" and on success reloads from
 * page 0. Both calls are cancelled in onDestroy.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.zalritec.android.R;
import com.zalritec.android.adapter.AppointmentHistoryAdapter;
import com.zalritec.android.model.AppointmentHistoryModel;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentHistoryActivity extends AppCompatActivity {
    Toolbar toolbar;
    RecyclerView appointmentHistoryRecycle;
    Global global;
    LinearLayoutManager layoutManager;
    AppointmentHistoryAdapter adapter;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    /**
     * Set false while a next-page request is pending and after an empty first result. Only the
     * scroll listener reads it.
     */
    boolean canLoadMore = true;
    /**
     * Zero-based page number sent to the API. It is incremented before a next-page request and
     * decremented when that page fails, so the next scroll asks for the same page again.
     */
    int pageCode = 0;
    /**
     * Row count captured just before the placeholder is added, so it is the placeholder's index.
     * For example, with 10 rows the placeholder sits at 10 and new rows are inserted from 10.
     */
    int curSIZE = 0;
    String type = "DEF";
    String strUserId = "";
    String cancelBookID = "";
    /**
     * Extra read from the launching intent. "SUCCESS", in any case, makes back go to the main
     * screen.
     */
    String TYPE = "";
    private AlertDialog alertDialog;
    /**
     * Rows are added to and removed from this list, each change followed by the matching adapter
     * notify call. A null entry is the loading placeholder.
     */
    List<AppointmentHistoryModel.BookingList> mBookingLists;
    /**
     * Both calls are kept in fields so onDestroy can cancel whichever is still running.
     */
    Call<AppointmentHistoryModel> call;
    Call<HelpModel> cancelCall;
    SharedPreferences mprefs;
    ProgressDialog pdCancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment_history);

        Global.initializeInstance(this);
        global = Global.getInstance();

        init();

        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        // An empty id is sent as-is when none is stored.
        strUserId = mprefs.getString(Constant.USER_ID, "");

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            TYPE = extras.getString("TYPE");
        }

        appointmentHistoryRecycle.setHasFixedSize(true);
        appointmentHistoryRecycle.setItemAnimator(new DefaultItemAnimator());
        // The layout manager created in init must be set here before the scroll listener reads
        // item positions from it.
        appointmentHistoryRecycle.setLayoutManager(layoutManager);

        // Builds the empty list and adapter first, then loads page 0 if a network is available, or
        // opens the retry dialog in load mode (type 0).
        if (adapter == null) {
            mBookingLists = new ArrayList<>();
            adapter = new AppointmentHistoryAdapter(AppointmentHistoryActivity.this, mBookingLists);
            if (global.isNetworkAvailable()) {
                appointmentHistoryRecycle.setAdapter(adapter);
                Log.e("dkdkd","ckckkc");
                AppointmentHistoryCall();
            } else {
                appointmentHistoryRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                retry(0);
            }
        } else {
            appointmentHistoryRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        appointmentHistoryRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                    if (canLoadMore) {
                        // True once the last item is at least partly visible. For example, 10
                        // items with the first visible at 4 and 6 visible gives 10 >= 10.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount) {
                            View lastItemView = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                            // A diff of zero or less means the last child's bottom is inside the
                            // list's height, so the last row is fully shown.
                            int diff = (lastItemView.getBottom() - recyclerView.getHeight());
                            if (diff <= 0) {
                                if (global.isNetworkAvailable()) {
                                    // The order matters: the gate closes first, then the page
                                    // advances, and the placeholder index is taken from the count
                                    // before the null row is added.
                                    canLoadMore = false;
                                    pageCode += 1;
                                    curSIZE = adapter.getItemCount();
                                    // null entry stands for the loading row at the end of the list
                                    mBookingLists.add(null);

                                    // Posting defers the insert notification and the scroll until
                                    // this scroll callback has returned.
                                    final Runnable r = new Runnable() {
                                        public void run() {
                                            adapter.notifyItemInserted(curSIZE);
                                            appointmentHistoryRecycle.smoothScrollToPosition(curSIZE);
                                        }
                                    };
                                    recyclerView.post(r);
                                    // The request starts at once, while the placeholder's
                                    // insertion is only posted.
                                    AppointmentHistoryCall();
                                }
                            }
                        }
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new AppointmentHistoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // NO_POSITION is reported for a row that is no longer bound.
                if (view != null && position != RecyclerView.NO_POSITION) {
                    // Reschedule opens the doctor's page for this row with TYPE "normal".
                    if (view.getId() == R.id.rescheduleTxt) {
                        Intent intent = new Intent(AppointmentHistoryActivity.this, DoctorDetailsActivity.class);
                        intent.putExtra("DOCID", mBookingLists.get(position).getDoctorID().trim());
                        intent.putExtra("TYPE", "normal");
                        startActivity(intent);
                    } else if (view.getId() == R.id.cancelTxt) {
                        try {
                            AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentHistoryActivity.this);
                            builder.setMessage("Are you sure you want to Cancel this Appointment?");
                            builder.setCancelable(false);
                            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // The booking id is read from the row when Yes is pressed,
                                    // using the position captured when the row was tapped.
                                    cancelBookID = mBookingLists.get(position).getBookID().trim();
                                    if (global.isNetworkAvailable()) {
                                        Log.e("dkdkd","ckckkc");
                                        CancelAppointCall();
                                    } else {
                                        // Without a network the retry dialog reruns the cancel
                                        // (type 1) for the stored cancelBookID once it is back.
                                        retry(1);
                                    }
                                    // alertDialog always holds the most recently built dialog,
                                    // which is the one being answered here.
                                    alertDialog.dismiss();
                                }
                            });
                            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    alertDialog.dismiss();
                                }
                            });
                            alertDialog = builder.create();
                            alertDialog.show();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (view.getId() == R.id.lyf) {
                        // Tapping the row body opens its details with TYPE "NORMAL".
                        Intent intent = new Intent(AppointmentHistoryActivity.this, AppointmentHistoryDetails.class);
                        intent.putExtra("BookID", mBookingLists.get(position).getBookID().trim());
                        intent.putExtra("TYPE","NORMAL");
                        startActivity(intent);
                    }
                }
            }

        });

    }

    /**
     * Shows a non-cancelable progress dialog, then sends "cancel_booking" for strUserId and
     * cancelBookID.
     */
    private void CancelAppointCall() {
        pdCancel = new ProgressDialog(AppointmentHistoryActivity.this);
        pdCancel.setCancelable(false);
        pdCancel.setMessage("Loading...");
        pdCancel.show();

        cancelCall = ApiClient.getClient().create(HEALTHApi.class).CancelAppointmentAPI("cancel_booking", strUserId, cancelBookID);
        cancelCall.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                try {
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        global.showToast(response.body().getMessage());
                        // After a successful cancel the list is rebuilt from page 0, so the
                        // cancelled booking's new state comes from the server.
                        pageCode = 0;
                        mBookingLists.clear();
                        adapter.notifyDataSetChanged();
                        AppointmentHistoryCall();
                    } else {
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached after either msgcode branch and after a caught exception such as a null
                // body, so the dialog closes in those cases.
                pdCancel.dismiss();
            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {
                // A call cancelled in onDestroy also reports here; the check skips the toast and
                // dialog handling then.
                if (!cancelCall.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pdCancel != null && pdCancel.isShowing()) {
                        pdCancel.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Page 0 shows the full-screen progress bar; later pages rely on the placeholder row instead.
     */
    private void AppointmentHistoryCall() {
        if (pageCode == 0) {
            pbdload.setVisibility(View.VISIBLE);
        }
        call = ApiClient.getClient().create(HEALTHApi.class).AppHistoryAPI("user_booking", strUserId, pageCode);
        call.enqueue(new Callback<AppointmentHistoryModel>() {
            @Override
            public void onResponse(Call<AppointmentHistoryModel> call, Response<AppointmentHistoryModel> response) {
                if (pageCode == 0) {
                    pbdload.setVisibility(View.GONE);
                }
                try {
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        if (response.body().getBookingList().size() > 0) {
                            // New rows are appended after the placeholder.
                            mBookingLists.addAll(response.body().getBookingList());

                            if (pageCode == 0) {
                                adapter.notifyDataSetChanged();
                            } else {
                                // The placeholder is removed and the new rows are reported as
                                // inserted from its index. For example, with curSIZE 10 and a page
                                // of 10, the list goes from 21 to 20 entries and 10 rows are
                                // inserted from index 10.
                                mBookingLists.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                                adapter.notifyItemRangeInserted(curSIZE, mBookingLists.size() - curSIZE);

                                appointmentHistoryRecycle.scrollToPosition(curSIZE);
                            }
                            // Reopens the gate so the next scroll to the bottom can fetch the
                            // following page.
                            canLoadMore = true;
                        } else {
                            // A successful empty response shows "not found" only when the list is
                            // empty. On a later page it removes the loading row; canLoadMore
                            // stays false, so scrolling requests no more pages.
                            if (mBookingLists.size() == 0) {
                                lyt_not_found.setVisibility(View.VISIBLE);
                                canLoadMore = false;
                            } else if (pageCode > 0) {
                                mBookingLists.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                            }
                        }
                    } else if (response.body().getMsgcode().equalsIgnoreCase("1")) {
                        // msgcode "1" on a later page steps pageCode back and drops the last
                        // entry, the placeholder, so a later scroll asks for the same page. On
                        // page 0 it shows the not-found layout instead.
                        if (pageCode > 0) {
                            pageCode = pageCode - 1;
                            mBookingLists.remove(mBookingLists.size() - 1);
                            adapter.notifyItemRemoved(mBookingLists.size());
                            lyt_not_found.setVisibility(View.GONE);
                        } else {
                            lyt_not_found.setVisibility(View.VISIBLE);
                        }
                        // Left true in both cases, so scrolling can trigger another request.
                        canLoadMore = true;
                        adapter.notifyDataSetChanged();
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e) {
                    // An HTTP error leaves the body null: handled as a failed call.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<AppointmentHistoryModel> call, Throwable t) {
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    // A failed later page drops its loading row and rolls back, as msgcode "1" does.
                    if (pageCode > 0) {
                        pageCode = pageCode - 1;
                        mBookingLists.remove(mBookingLists.size() - 1);
                        adapter.notifyItemRemoved(mBookingLists.size());
                        canLoadMore = true;
                    }
                }
            }
        });
    }

    /**
     * Binds the views, creates the layout manager and sets up the toolbar. It must run before
     * onCreate touches the list, which uses these fields.
     */
    private void init() {
        toolbar = findViewById(R.id.toolbar);
        appointmentHistoryRecycle = findViewById(R.id.appointmentHistoryRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        layoutManager = new LinearLayoutManager(this);

        toolbar.setTitle("Appointment History");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Cancelling makes any late callback land in onFailure, where the isCanceled checks skip
        // all UI work.
        if (call != null) {
            call.cancel();
        }
        if (cancelCall != null) {
            cancelCall.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-cancelable dialog that closes only when Retry finds a network. Type 0 reloads history
     * at the current pageCode and type 1 reruns the cancel. This type parameter hides the type
     * field.
     */
    public void retry(final int type) {
        final Dialog dialog = new Dialog(AppointmentHistoryActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button retry = dialog.findViewById(R.id.btnRetryinternet);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    if (type == 0) {
                        AppointmentHistoryCall();
                    } else if (type == 1) {
                        CancelAppointCall();
                    }
                } else {
                    global.showToast("no internet");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // The literal is the receiver, so a null TYPE falls through to the default back handling.
        if ("SUCCESS".equalsIgnoreCase(TYPE)) {
            startActivity(new Intent(AppointmentHistoryActivity.this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
