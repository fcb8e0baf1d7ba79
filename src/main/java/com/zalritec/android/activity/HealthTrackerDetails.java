/*
 * Lists the dated entries for one health tracker item, loaded from the server page by page, and
 * lets the user mark an entry as complete. onCreate reads the item ID, booking ID, name and image
 * from the intent and requests page 0. A scroll listener fetches later pages by appending a null
 * placeholder row, raising pageCode and calling HealthTrackerDetailsCall, whose callbacks swap the
 * placeholder for the new rows or roll the page back. canLoadMore, pageCode and curSIZE are the
 * state the scroll listener and these callbacks share. A row action of 1 sends a completion
 * request for that row, using the booking ID from the latest list reply, and updates the row's
 * status in place; both calls are cancelled in onDestroy.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalritec.android.R;
import com.zalritec.android.adapter.HealthTrackerDetailsAdapter;
import com.zalritec.android.model.HealthTrackerDetailsModel;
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

public class HealthTrackerDetails extends AppCompatActivity{
    List<HealthTrackerDetailsModel.DateList> healthTrackerDetailsModelList;
    RecyclerView healthRecycle;
    private LinearLayoutManager layoutManager;
    HealthTrackerDetailsAdapter adapter;
    Global global;
    Toolbar toolbar;
    boolean canLoadMore= true;
    /**
     * Page index sent to the server. Page 0 clears the list and shows the spinner, and a failed
     * later page steps it back by one so the next scroll asks for the same page again.
     */
    int pageCode = 0;
    /**
     * Adapter count taken just before the null placeholder is appended, so it is the placeholder's
     * index and the index where the next page's rows begin; with 20 rows loaded the placeholder
     * sits at 20.
     */
    int curSIZE=0;
    AlertDialog trackerDialog;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    SharedPreferences mprefs;
    String h_ID = "",book_ID = "",IMAGE="";
    String strUserId="";
    String NAME="";
    /**
     * Booking ID from the last successful list reply; the completion request sends it, so it is
     * still empty if a completion is sent before any list reply.
     */
    String finalbookID = "";

    Call<HealthTrackerDetailsModel> call;
    Call<HelpModel> completeCall;

    /**
     * Hold the row chosen for completion so the completion callback can update it later;
     * clickedPOS -1 means no row has been chosen yet.
     */
    String CompleteHID="";
    String CompleteDATE = "";
    int clickedPOS = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_tracker_details);
        Global.initializeInstance(this);
        global = Global.getInstance();
        init();
        mprefs = this.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        strUserId = mprefs.getString(Constant.USER_ID,"");

        Bundle bundle = this.getIntent().getExtras();
        if (bundle!= null) {
            h_ID = bundle.getString("h_ID");
            book_ID = bundle.getString("book_ID");
            NAME = bundle.getString("NAME");
            IMAGE= bundle.getString("IMAGE");
            getSupportActionBar().setTitle(NAME);
        }

        healthRecycle.setHasFixedSize(true);
        healthRecycle.setItemAnimator(new DefaultItemAnimator());
        healthRecycle.setLayoutManager(layoutManager);

        if(adapter == null){
            healthTrackerDetailsModelList  = new ArrayList<>();
            // The adapter also gets the item image from the intent.
            adapter = new HealthTrackerDetailsAdapter(this, healthTrackerDetailsModelList, IMAGE);
            if(global.isNetworkAvailable()) {
                healthRecycle.setAdapter(adapter);
                Log.e("dkdkd","ckckkc");
                HealthTrackerDetailsCall();
            }
            else{
                healthRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                retry(0); //0 retries the list call, 1 retries the complete call
            }
        }
        else{
            healthRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        adapter.setOnItemClickListener(new HealthTrackerDetailsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position, int action) {
                // Only action 1, the completion action, is handled; the row's ID, date and
                // position are stored before the request so CompleteCALL and its callback can use
                // them.
                if(v != null && position != RecyclerView.NO_POSITION && action == 1){
                    CompleteHID = healthTrackerDetailsModelList.get(position).getHID().trim();
                    CompleteDATE = healthTrackerDetailsModelList.get(position).getDate().trim();
                    clickedPOS = position;
                    if(global.isNetworkAvailable()){
                        CompleteCALL();
                    }
                    else{
                        retry(1);
                    }
                }
            }
        });

        healthRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy > 0)
                {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    // canLoadMore gates paging. It is set false while a page is in flight and
                    // set true again by HealthTrackerDetailsCall when more pages may follow.
                    if (canLoadMore)
                    {
                        // Loads more only at the true bottom: the last laid-out position reaches
                        // the item count and the last child's bottom is within the list height.
                        // With 20 items, the first visible at 14 and 6 visible, 6 + 14 = 20 ≥ 20.
                        if ((visibleItemCount + pastVisibleItems) >= totalItemCount && recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom() <= recyclerView.getHeight())
                        {
                            if(global.isNetworkAvailable()){
                                // Paging is closed before the request so further scroll events
                                // cannot start a second page while this one is in flight.
                                canLoadMore = false;
                                pageCode++;
                                // Taken before the null is added, so curSIZE is the index of the
                                // placeholder row.
                                curSIZE = adapter.getItemCount();
                                healthTrackerDetailsModelList.add(null);
                                // The insert notification and scroll are posted so they run after
                                // the current scroll callback returns rather than inside it.
                                recyclerView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        adapter.notifyItemInserted(curSIZE);
                                        healthRecycle.smoothScrollToPosition(curSIZE);
                                    }
                                });
                                HealthTrackerDetailsCall();
                            }
                            else{
                                global.showToast("Internet not Available!");
                            }
                        }
                    }
                }
            }
        });
    }


    /**
     * Sends the "update" request marking the stored row's ID and date as done ("yes") for this
     * booking. On msgcode "0" the row's status becomes "Yes"; on any other code it becomes "no" if
     * a row was recorded. A null body throws and only shows an error toast.
     */
    private void CompleteCALL(){
        completeCall = ApiClient.getClient().create(HEALTHApi.class).CompleteHealthAPI("health_tracker_detail","update", strUserId,CompleteHID,CompleteDATE,finalbookID,"yes");
        completeCall.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                try {
                    if(response.body().getMsgcode().equalsIgnoreCase("0")){
                        // Relies on clickedPOS still pointing at the tapped row; the list is
                        // updated by index, not by ID.
                        healthTrackerDetailsModelList.get(clickedPOS).setStatus("Yes");
                        adapter.notifyDataSetChanged();
                        global.showToast(response.body().getMessage());
                    }
                    else{
                        if(clickedPOS != -1){
                            healthTrackerDetailsModelList.get(clickedPOS).setStatus("no");
                            adapter.notifyDataSetChanged();
                            global.showToast(response.body().getMessage());
                        }
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }
            }

            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {
                if(!call.isCanceled()){
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if(pbdload != null)pbdload.setVisibility(View.GONE);
                }
            }
        });
    }

    //SHOW CUSTOM DESCRIPTION DIALOG
    private void startDialog(String title, String desc){
        // Both buttons only dismiss. trackerDialog is assigned before show, so the listeners,
        // which run later, find it set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.custom_tracker_dialog, null);

        TextView trackerTitle = dialogView.findViewById(R.id.trackerTitle);
        TextView trackerDesc = dialogView.findViewById(R.id.trackerDesc);
        LinearLayout laterLinear = dialogView.findViewById(R.id.laterLinear);
        LinearLayout takenLinear = dialogView.findViewById(R.id.takenLinear);

        trackerDesc.setText(desc);
        trackerTitle.setText(title);

        laterLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackerDialog.dismiss();
            }
        });

        takenLinear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackerDialog.dismiss();
            }
        });

        builder.setView(dialogView);
        trackerDialog = builder.create();
        // A transparent window background lets only the custom layout's own shape show.
        trackerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        Window window = trackerDialog.getWindow();
        window.setGravity(Gravity.CENTER);
        wmlp.copyFrom(window.getAttributes());
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The dialog window is stretched to the full display size read from getSize.
        wmlp.width = size.x;
        wmlp.height = size.y;
        window.setAttributes(wmlp);
        trackerDialog.show();
    }


    /**
     * Requests page pageCode of the "list20" action for this item and booking. The callbacks
     * either append the rows, replacing the placeholder on later pages, or undo the page on error.
     */
    private void HealthTrackerDetailsCall(){
        HEALTHApi apiService = ApiClient.getClient().create(HEALTHApi.class);
        // Page 0 starts from an empty list, so a reload from the retry dialog does not duplicate
        // rows; the spinner is shown only for the first page.
        if(pageCode == 0){healthTrackerDetailsModelList.clear();pbdload.setVisibility(View.VISIBLE);}
        call = apiService.HealthTrackerDetailsAPI("health_tracker_detail","list20",strUserId,h_ID,pageCode,book_ID);
        call.enqueue(new Callback<HealthTrackerDetailsModel>() {
            @Override
            public void onResponse(Call<HealthTrackerDetailsModel> call, Response<HealthTrackerDetailsModel> response) {
                Log.e("pagecount",""+pageCode);
                try {
                    if(response.body().getMsgcode().equalsIgnoreCase("0")){
                        // Saved so the completion request can send the booking ID the server
                        // returned.
                        finalbookID = response.body().getBookID().trim();
                        if(response.body().getDateList().size() > 0){
                            // Rows are appended after the placeholder and the placeholder is then
                            // removed, which shifts them into place. With curSIZE 20 and 20 new
                            // rows, they land at 21..40; removing index 20 leaves 40 rows, and 40
                            // − 20 = 20 rows are reported inserted from 20.
                            healthTrackerDetailsModelList.addAll(response.body().getDateList());
                            adapter.notifyDataSetChanged();
                            if(pageCode == 0){
                                adapter.notifyDataSetChanged();
                            }
                            else{
                                healthTrackerDetailsModelList.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                                adapter.notifyItemRangeInserted(curSIZE, healthTrackerDetailsModelList.size() - curSIZE);
                                healthRecycle.scrollToPosition(curSIZE);;
                            }
                            // Any non-empty page reopens paging.
                            canLoadMore = true;
                        }
                        else{
                            // An empty later page drops the placeholder and leaves canLoadMore
                            // false, so no further pages are requested. If nothing has loaded at
                            // all, the not-found view shows and paging stops.
                            if(pageCode > 0){
                                healthTrackerDetailsModelList.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                            }
                            if(healthTrackerDetailsModelList.size() == 0){
                                lyt_not_found.setVisibility(View.VISIBLE);
                                canLoadMore = false;
                            }
                        }
                    }
                    else{
                        // A server error on a later page steps pageCode back and drops the last
                        // row, which is the placeholder since nothing was appended.
                        // notifyItemRemoved gets the new size, which equals the removed row's
                        // former index.
                        if (pageCode > 0) {
                            pageCode = pageCode -1;
                            healthTrackerDetailsModelList.remove(healthTrackerDetailsModelList.size() - 1); //read the avaialble size and then remove
                            adapter.notifyItemRemoved(healthTrackerDetailsModelList.size());
                            lyt_not_found.setVisibility(View.GONE);
                        } else
                            lyt_not_found.setVisibility(View.VISIBLE);
                        // Paging is reopened after a server error on any page, so the user can
                        // scroll to try again.
                        canLoadMore = true;
                        adapter.notifyDataSetChanged();
                        global.showToast(response.body().getMessage());
                    }
                }
                catch (Exception e){
                    // An HTTP error (null body) is treated like a network failure.
                    onFailure(call, e);
                }
                // Hides the spinner on every path, including a catch that routed to onFailure.
                pbdload.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(Call<HealthTrackerDetailsModel> call, Throwable t) {
                // Calls cancelled in onDestroy are ignored here so the finished activity is not
                // touched. A failed later page drops its placeholder and reopens paging, as a
                // server error does.
                if(!call.isCanceled()){
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if(pbdload != null)pbdload.setVisibility(View.GONE);
                    // Same rollback as a server error: pageCode back by one, placeholder removed,
                    // paging reopened.
                    if (pageCode > 0) {
                        pageCode = pageCode -1;
                        healthTrackerDetailsModelList.remove(healthTrackerDetailsModelList.size() - 1);
                        adapter.notifyItemRemoved(healthTrackerDetailsModelList.size());
                        canLoadMore = true;
                    }
                }
            }
        });
    }

    private void init() {
        healthRecycle = findViewById(R.id.healthRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        layoutManager = new LinearLayoutManager(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(" ");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * callToRetry 0 reloads the list; any other value resends the completion request. The dialog
     * closes only once the network is available.
     */
    private void retry(final int callToRetry) {
        // The dialog cannot be dismissed by back or an outside touch, so the user leaves it only
        // by retrying with the network available.
        final Dialog dialog = new Dialog(HealthTrackerDetails.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(global.isNetworkAvailable()){
                    if(callToRetry == 0){
                        HealthTrackerDetailsCall();
                    }
                    else{
                        CompleteCALL();
                    }
                    dialog.dismiss();
                }
                else{
                    global.showToast("No internet!");
                }
            }
        });
        dialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Back navigation finishes this screen and returns to the list.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    public void onDestroy() {
        Log.e("destroydone","yes");
        // Both requests are cancelled so their callbacks, which check isCanceled, do not update a
        // destroyed activity.
        if(call!=null){call.cancel();};
        if(completeCall!=null){completeCall.cancel();};
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves the same as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
