/*
 * Shows a paged list of doctors fetched from the API, and opens a details screen for a tapped row.
 * onCreate builds the list and starts the first page, or shows a retry dialog when offline. A
 * scroll listener asks for each later page. The fields pageCode, curSIZE, canLoadMore and
 * doctorListList are shared between that listener and the Retrofit callbacks: the listener bumps
 * the page and appends a null placeholder row, and the response either replaces that row with data
 * or rolls the page back. Each successful response also sets the toolbar title and background.
 * onDestroy cancels the request still in flight.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.StrictMode;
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

import com.zalritec.android.R;
import com.zalritec.android.adapter.DoctorsAdapter;
import com.zalritec.android.model.DoctorsModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.zalritec.android.util.SimpleDividerItemDecoration;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DoctorsNameActivity extends AppCompatActivity {

    RecyclerView doctorsRecycle;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    /**
     * Paging gate: false while a page request is in flight, so further scroll events start no
     * second request. It is set true again only when a response or failure settles.
     */
    boolean canLoadMore = true;
    /**
     * Zero-based page sent to the API. Page 0 uses the progress bar and notifyDataSetChanged,
     * while higher pages use the placeholder-row path.
     */
    int pageCode = 0;
    /**
     * Adapter size taken just before the placeholder is added, so it is the placeholder's index
     * and the first index of the new page's rows.
     */
    int curSIZE = 0;
    /**
     * Read from the launching intent and checked only in onBackPressed.
     */
    String TYPE = "";
    Global global;
    DoctorsAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Backing list shared with the adapter, so every add or remove here must be followed by the
     * matching adapter notify call.
     */
    List<DoctorsModel.DoctorList> doctorListList;
    Toolbar toolbar;
    RelativeLayout rlMain;
    String header;
    String background;

    /**
     * Kept so onDestroy can cancel the most recent request.
     */
    Call<DoctorsModel> call;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_names);
        Global.initializeInstance(this);
        global = Global.getInstance();

        init();
        // Replaces the manager created in init(). This instance is the one attached to the list
        // and read by the scroll listener.
        layoutManager = new LinearLayoutManager(DoctorsNameActivity.this);
        doctorsRecycle.setHasFixedSize(true);
        doctorsRecycle.setItemAnimator(new DefaultItemAnimator());
        doctorsRecycle.addItemDecoration(new SimpleDividerItemDecoration(DoctorsNameActivity.this));
        doctorsRecycle.setLayoutManager(layoutManager);

        Bundle bundle = getIntent().getExtras();
        // Without extras TYPE stays empty, and back navigation then takes the normal path.
        if (bundle != null) {
            TYPE = bundle.getString("TYPE");
        }
        if (adapter == null) {

            doctorListList = new ArrayList<>();
            adapter = new DoctorsAdapter(DoctorsNameActivity.this, doctorListList);
            // When offline the empty adapter is attached anyway, so the list exists when the retry
            // dialog later loads page 0.
            if (global.isNetworkAvailable()) {
                doctorsRecycle.setAdapter(adapter);
                DoctorsCall();
            } else {
                doctorsRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                retry();
            }
        } else {
            doctorsRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // Load the next page once the last row is fully visible
        doctorsRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls (dy > 0) can trigger a load.
                if (dy > 0) {
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                    if (canLoadMore) {
                        // Example: 10 rows with 4 visible starting at position 6 gives 4 + 6 >=
                        // 10, so the list is at its end.
                        if (visibleItemCount + pastVisibleItems >= totalItemCount) {
                            // Also requires the bottom of the last attached child to lie within
                            // the list's height, meaning the last row is fully on screen and not
                            // just partly showing.
                            if ((recyclerView.getChildAt(recyclerView.getChildCount() - 1).getBottom() <= recyclerView.getHeight())) {
                                if (global.isNetworkAvailable()) {
                                    canLoadMore = false;
                                    pageCode++;
                                    curSIZE = adapter.getItemCount();
                                    // Null placeholder at index curSIZE. Example: with 10 rows,
                                    // pageCode becomes 1, curSIZE is 10 and the list grows to 11.
                                    doctorListList.add(null);
                                    // Posted so the insert notification runs after the current
                                    // scroll callback instead of changing the adapter during it.
                                    recyclerView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemInserted(curSIZE);
                                            doctorsRecycle.smoothScrollToPosition(curSIZE);
                                        }
                                    });
                                    DoctorsCall();
                                } else {
                                    global.showToast("Internet not Available!");
                                }
                            }
                        }
                    }
                }
            }
        });

        adapter.setOnItemClickListener(new DoctorsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (view != null) {
                    try {
                        Intent intent = new Intent(DoctorsNameActivity.this, DoctorDetailsActivity.class);
                        // Position indexes doctorListList directly. Tapping the null placeholder
                        // throws inside the try and is caught, so nothing opens.
                        intent.putExtra("DOCID", doctorListList.get(position).getDoctorID().trim());
                        intent.putExtra("TYPE", "normal");
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    private void DoctorsCall() {
        final HEALTHApi apiService = ApiClient.getClient().create(HEALTHApi.class);
        // Later pages show the placeholder row instead of the progress bar.
        if (pageCode == 0) {
            pbdload.setVisibility(View.VISIBLE);
        }
        // Every page requests the "doctor" list with the current pageCode.
        call = apiService.DoctorsAPI("doctor", pageCode);
        call.enqueue(new Callback<DoctorsModel>() {
            @Override
            public void onResponse(Call<DoctorsModel> call, Response<DoctorsModel> response) {
                if (pageCode == 0) {
                    pbdload.setVisibility(View.GONE);
                }
                try {

                    // Message code "0" takes the data path and "1" the rollback path. Any other
                    // code only hides the page-0 progress bar.
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {

                        // Title and background are read from every successful page, so the toolbar
                        // is retitled and the image is fetched again on each one.
                        header = response.body().getHeader();
                        background = response.body().getBackground();
                        toolbar.setTitle(header);
                        // The background image is downloaded on this thread; only the view is set
                        // on the UI thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap bitmap = null;
                                    URL url = null;
                                    try {
                                        url = new URL(background);
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }
                                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                                    StrictMode.setThreadPolicy(policy);
                                    try {
                                        // A malformed URL leaves url null. The resulting exception
                                        // lands in the outer catch, and the background stays
                                        // unchanged.
                                        InputStream in = url.openConnection().getInputStream();
                                        bitmap = BitmapFactory.decodeStream(in);
                                        in.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    final Drawable draw = new BitmapDrawable(getResources(), bitmap);
                                    // View changes must run on the UI thread, so only the finished
                                    // drawable is handed back there.
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            rlMain.setBackgroundDrawable(draw);
                                        }
                                    });
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                }
                            }

                        });
                        thread.start();

                        // A missing doctor list throws here and is routed to onFailure by the
                        // catch below.
                        if (response.body().getDoctorList().size() > 0) {

                            doctorListList.addAll(response.body().getDoctorList());
                            doctorsRecycle.setVisibility(View.VISIBLE);

                            if (pageCode == 0) {
                                adapter.notifyDataSetChanged();
                            } else {
                                // Worked case: curSIZE 10, placeholder at 10, 10 new rows. addAll
                                // makes size 21, removing index 10 leaves 20, then 10 rows are
                                // reported inserted at 10.
                                doctorListList.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                                adapter.notifyItemRangeInserted(curSIZE, doctorListList.size() - curSIZE);
                                doctorsRecycle.scrollToPosition(curSIZE);
                            }
                            // Paging reopens only after a non-empty page.
                            canLoadMore = true;
                        } else {
                            // An empty first page shows the not-found layout; an empty later page
                            // drops the placeholder. Either leaves paging off, so scrolling never
                            // asks for more.
                            if (doctorListList.size() == 0) {
                                lyt_not_found.setVisibility(View.VISIBLE);
                                canLoadMore = false;
                            } else {
                                doctorsRecycle.setVisibility(View.VISIBLE);
                                doctorListList.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                            }
                        }
                    } else if (response.body().getMsgcode().equalsIgnoreCase("1")) {
                        // On a later page the counter is decremented so the next scroll asks for
                        // the same page again. The last element removed is the placeholder, and
                        // notifyItemRemoved receives the new size, which is its old index.
                        if (pageCode > 0) {
                            pageCode = pageCode - 1;
                            doctorsRecycle.setVisibility(View.VISIBLE);
                            doctorListList.remove(doctorListList.size() - 1);
                            adapter.notifyItemRemoved(doctorListList.size());
                            lyt_not_found.setVisibility(View.GONE);
                        } else {
                            // On page 0 there is no placeholder to remove, only the not-found
                            // layout to show.
                            lyt_not_found.setVisibility(View.VISIBLE);
                        }
                        canLoadMore = true;
                        adapter.notifyDataSetChanged();
                        Log.e("cllclc", "okokkg");
                        // Shows the server's own message text.
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e) {
                    // An HTTP error leaves the body null: handled as a failed call.
                    onFailure(call, e);
                }
            }

            @Override
            public void onFailure(Call<DoctorsModel> call, Throwable t) {
                // A cancel from onDestroy also reports failure, and this check keeps it silent
                // with no list changes.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    // Hidden regardless of page, so a failed first page does not leave the spinner
                    // showing.
                    if (pbdload != null) {
                        pbdload.setVisibility(View.GONE);
                    }
                    // A failed later page drops the placeholder and rolls back, as msgcode "1" does.
                    if (pageCode > 0) {
                        // Unlike msgcode "1", a failed page 0 leaves canLoadMore as it was: false
                        // after an empty page, true otherwise.
                        pageCode = pageCode - 1;
                        doctorListList.remove(doctorListList.size() - 1);
                        adapter.notifyItemRemoved(doctorListList.size());
                        canLoadMore = true;
                    }
                }
            }
        });

    }

    /**
     * Must run before anything touches the views or toolbar, since it binds every view field and
     * installs the toolbar as the action bar.
     */
    private void init() {
        doctorsRecycle = findViewById(R.id.doctorsRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        rlMain = findViewById(R.id.rlMain);
        layoutManager = new LinearLayoutManager(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("New Age Health Care Revolution");
        setSupportActionBar(toolbar);
        // Shows the up arrow handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The dialog cannot be dismissed by touch or back. Its button closes it only once the network
     * is available, then loads page 0.
     */
    private void retry() {
        final Dialog dialog = new Dialog(DoctorsNameActivity.this);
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
                    DoctorsCall();
                } else {
                    global.showToast("No internet!");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Comparing from the literal keeps a null TYPE safe. The reschedule flow returns to
        // MainActivity instead of the previous screen.
        if ("RESCHEDULE".equalsIgnoreCase(TYPE)) {
            startActivity(new Intent(DoctorsNameActivity.this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow follows the same back rules, including the reschedule case.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Cancelling makes Retrofit report the call as cancelled, so onFailure skips the toast and
        // list changes after the activity is gone.
        if (call != null) {
            call.cancel();
        }
        super.onDestroy();
    }

}
