/*
 * Shows a list of offers fetched from the server with the "offer_list" action in a vertical
 * RecyclerView, and opens NotificationDetailsActivity for a tapped row. onCreate binds the views
 * through init, then either starts NotificationCall or, with no network, opens the retry dialog,
 * whose button starts the same call once connectivity returns. The adapter and the activity share
 * the offerLists list, so the callback changes that list and then tells the adapter which rows
 * changed. onDestroy cancels the pending call and closes the retry dialog, and the failure
 * callback ignores cancelled calls.
 */
package com.zalritec.android.activity;

import android.app.Dialog;
import android.content.Intent;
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

import com.zalritec.android.R;
import com.zalritec.android.adapter.NotificationAdapter;
import com.zalritec.android.model.NotificationModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationActivity extends AppCompatActivity
{

    Toolbar toolbar;
    RecyclerView notificationRecycle;
    Global global;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;

    LinearLayoutManager layoutManager;
    /**
     * canLoadMore goes true after a reply that adds rows or reports code "1", and false only
     * when the first reply is empty on an empty list.
     */
    boolean canLoadMore = true;
    /**
     * pageCode selects first-page behaviour: at 0 the progress bar is toggled and the whole list
     * is refreshed, while above 0 new rows are spliced in at index curSIZE.
     */
    int pageCode = 0, curSIZE = 0;
    NotificationAdapter adapter;
    List<NotificationModel.OfferList> offerLists;
    Call<NotificationModel> call;
    Dialog retryDialog;
    /**
     * type defaults to "DEF" and is replaced by the "TYPE" extra; only the value "announcement",
     * in any letter case, changes back navigation.
     */
    String type="DEF";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);

        Global.initializeInstance(this);
        global = Global.getInstance();

        init();

        Bundle bundle=getIntent().getExtras();
        if(bundle!=null)
        {
           type=bundle.getString("TYPE");
        }
       
        notificationRecycle.setHasFixedSize(true);
        notificationRecycle.setItemAnimator(new DefaultItemAnimator());
        notificationRecycle.setLayoutManager(layoutManager);

        // adapter is a field that starts null, so a fresh creation always builds the list and
        // adapter here; the adapter keeps the same list instance that the callback later appends
        // to.
        if (adapter == null)
        {
            offerLists = new ArrayList<>();
            adapter = new NotificationAdapter(this, offerLists);

            if (global.isNetworkAvailable())
            {
                notificationRecycle.setAdapter(adapter);
                Log.e("dkdkd", "ckckkc");
                this.NotificationCall();
            } else
            {
                // Without network the empty adapter is still attached, so the list shows nothing
                // behind the retry dialog.
                notificationRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
                this.retry();
            }

        } else
        {
            notificationRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        // The listener reads offerLists by position, so it sees rows added after this point; the
        // details screen gets an empty TYPE, so its back press uses the default behaviour.
        adapter.setOnItemClickListener(new NotificationAdapter.OnItemClickListener()
        {
            @Override
            public void onItemClick(View itemView, int position)
            {
                Intent i = new Intent(NotificationActivity.this, NotificationDetailsActivity.class);
                i.putExtra("id", offerLists.get(position).getOfferID());
                i.putExtra("TYPE", "");
                startActivity(i);
            }
        });
    }

    private void NotificationCall()
    {
        // Only the first page shows the progress bar; later pages leave it as it is.
        if (pageCode == 0)
        {
            pbdload.setVisibility(View.VISIBLE);
        }

        call = ApiClient.getClient().create(HEALTHApi.class).NotificationAPI("offer_list");
        call.enqueue(new Callback<NotificationModel>()
        {
            @Override
            public void onResponse(Call<NotificationModel> call, Response<NotificationModel> response)
            {
                if (pageCode == 0)
                {
                    pbdload.setVisibility(View.GONE);
                }

                try
                {
                    // Code "0" carries data. A missing body throws here and the catch leaves the
                    // list as it was and shows the failure toast.
                    if (response.body().getMsgcode().equalsIgnoreCase("0"))
                    {
                        if (response.body().getOfferList().size() > 0)
                        {
                            offerLists.addAll(response.body().getOfferList());

                            if (pageCode == 0)
                            {
                                adapter.notifyDataSetChanged();

                            } else
                            {
                                // For a later page the row at index curSIZE is dropped and the new
                                // rows are announced from there; e.g. with curSIZE 10, 11 rows
                                // before and 5 received, the list grows to 16, loses index 10 to
                                // end at 15, and the adapter hears of one removal at 10 and 5
                                // insertions from 10.
                                offerLists.remove(curSIZE);
                                adapter.notifyItemRemoved(curSIZE);
                                adapter.notifyItemRangeInserted(curSIZE, offerLists.size() - curSIZE);
                                notificationRecycle.scrollToPosition(curSIZE);

                            }
                            canLoadMore = true;
                        } else if (offerLists.size() == 0)
                        {
                            lyt_not_found.setVisibility(View.VISIBLE);
                            canLoadMore = false;
                        }
                    } else if (response.body().getMsgcode().equalsIgnoreCase("1"))
                    {
                        // Code "1" on a later page steps pageCode back and drops the last row; on
                        // the first page it shows the not-found layout. Either way the server
                        // message is toasted.
                        if (pageCode > 0)
                        {
                            pageCode = pageCode - 1;
                            offerLists.remove(offerLists.size() - 1);
                            adapter.notifyItemRemoved(offerLists.size());
                            lyt_not_found.setVisibility(View.GONE);

                        } else
                        {
                            lyt_not_found.setVisibility(View.VISIBLE);
                        }
                        canLoadMore = true;
                        adapter.notifyDataSetChanged();
                        global.showToast(response.body().getMessage());
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                }

            }

            @Override
            public void onFailure(Call<NotificationModel> call, Throwable t)
            {
                // onDestroy cancels the call, and a cancelled call ends up here; skipping it
                // avoids toasting or touching the views of a finished screen.
                if (!call.isCanceled())
                {
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if (pbdload != null)
                        pbdload.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // From an announcement entry, back opens MainActivity and closes this screen instead of
        // returning to whatever was below it.
        if(type.equalsIgnoreCase("announcement"))
        {
            startActivity(new Intent(NotificationActivity.this,MainActivity.class));
            finish();
        }
        else {
           super.onBackPressed();
        }

    }

    /**
     * Must run before onCreate configures the RecyclerView; the action bar lookup relies on
     * setSupportActionBar having just installed the toolbar.
     */
    private void init()
    {
        toolbar = findViewById(R.id.toolbar);
        notificationRecycle = findViewById(R.id.notificationRecycle);
        pbdload = findViewById(R.id.pbdload);
        lyt_not_found = findViewById(R.id.lyt_not_found);

        layoutManager = new LinearLayoutManager(this);
        toolbar.setTitle("Announcement");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public void onDestroy()
    {
        Log.e("destroydone", "yes");
        // Cancelling sends the pending callback to onFailure with isCanceled true, where it is
        // ignored; the retry dialog is dismissed so it is not left attached to a destroyed window.
        if (call != null)
        {
            call.cancel();
        }
        if (retryDialog != null && retryDialog.isShowing())
        {
            retryDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The dialog cannot be cancelled by back or an outside touch. It closes once the network check
     * passes, then fetches again, or with the screen.
     */
    public void retry()
    {
        final Dialog dialog = new Dialog(this);
        // Kept in retryDialog so that onDestroy can dismiss it if the screen closes while it is
        // showing.
        retryDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog stays open until a network check passes; a successful retry fetches
                // with the current pageCode.
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    NotificationCall();
                } else {
                    global.showToast("no internet");
                }

            }
        });

        dialog.show();
    }


}
