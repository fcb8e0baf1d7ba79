/*
 * Shows a paged list of treatment packages fetched from the server and places an order for the
 * chosen ones. onCreate reads the user's details from shared preferences, binds the RecyclerView
 * to an adapter over trePackModels, and starts GetPackage for page 0. The scroll listener starts
 * further GetPackage runs with a higher pageCode once the last row is fully on screen. The choice
 * lives in the public statics SelectedPackage and TotalAmount, which this class resets on create,
 * resume, back and a successful order, and reads when the buy button runs BuyPackage. A successful
 * order opens PackagePaymentSDKActivity with the returned order id and amount.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.TrePackAdapter;
import com.zalritec.android.model.TrePackModel;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.RequestMethod;
import com.zalritec.android.util.RestClient;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TreatmentPackageActivity extends AppCompatActivity {
    /**
     * Holds this activity, and is used by both tasks as the owner of their ProgressDialog and
     * toasts.
     */
    Activity context;
    Toolbar toolbar;
    RecyclerView rvPackage;
    TrePackAdapter adapter;
    LinearLayoutManager mLayoutManager;
    /**
     * Public and static so code outside this activity can reach the total label without a
     * reference to the instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static TextView tvTotalAmount;
    ArrayList<TrePackModel> trePackModels = new ArrayList<>();
    /**
     * resMessage and resCode are written on a background thread by both tasks and read in their
     * onPostExecute. A msgcode of "0" means success, and the last reply parsed decides what is
     * shown.
     */
    String resMessage = "", resCode = "", UserId="", MobileNo="", Email="", UserName="";
    ProgressDialog progressDialog;
    SharedPreferences mprefs;
    ProgressBar pbLoading;
    /**
     * Starts true so scrolling asks for no page before the first reply arrives. GetPackage sets it
     * false on a "0" reply and true on any other.
     */
    boolean pagingPaused = true;
    /**
     * Sent as the pagecode query value. Page 0 shows a blocking dialog, and later pages show only
     * the inline progress bar.
     */
    int pageCode = 0;
    Button btnBuy;
    /**
     * Sent as p_ids and p_total when the order is placed. Being static, both values outlive this
     * instance, which is why they are reset in several places.
     */
    public static String SelectedPackage="";
    public static int TotalAmount = 0;

    /**
     * Filled by BuyPackage only on a "0" reply, then passed to the payment screen.
     */
    String resPackage_orderID="", resAmount="";


    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_treatment_package);
        // Must run first, because every view used below is looked up in init.
        init();
        // Resets the statics, since a previous instance may have left a selection in them.
        TotalAmount = 0;
        SelectedPackage = "";
        // Set before GetPackage runs. execute() calls onPreExecute at once on this thread, and
        // onPreExecute builds the dialog from context.
        context = this;
        mprefs = getSharedPreferences(Constant.PREFS_NAME, MODE_PRIVATE);
        UserId = mprefs.getString(Constant.USER_ID, "");
        UserName = mprefs.getString(Constant.USER_NAME, "");
        MobileNo = mprefs.getString(Constant.USER_MOBILE, "");
        Email = mprefs.getString(Constant.USER_EMAIL, "");

        mLayoutManager = new LinearLayoutManager(this);
        rvPackage.setLayoutManager(mLayoutManager);
        rvPackage.setHasFixedSize(true);

        adapter = new TrePackAdapter(this, trePackModels);
        rvPackage.setAdapter(adapter);

        // Loads page 0; later pages come only from the scroll listener.
        new GetPackage().execute();


        rvPackage.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Checks only on downward scrolls, so scrolling back up never asks for a page.
                if (dy > 0) {
                    int visibleItemCount = mLayoutManager.getChildCount();
                    int totalItemCount = mLayoutManager.getItemCount();
                    int firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();
                    if (!pagingPaused) {
                        // With 5 rows on screen, the first at position 15, and 20 items, 5 + 15 >=
                        // 20 holds, so the list is at its end.
                        if ((visibleItemCount + firstVisibleItem) >= totalItemCount) {
                            // load the next page once the last item is fully visible
                            View view = recyclerView.getChildAt(recyclerView.getChildCount() - 1);
                            // The bottom edge of the last child minus the list's height. A bottom
                            // of 1200 in a 1200-high list gives 0 and loads, while 1250 gives 50
                            // (last row cut off) and waits.
                            int diff = (view.getBottom() - (recyclerView.getHeight()));
                            if (diff <= 0) {
                                // Set while the page loads, so further scrolling asks for no
                                // other page; the reply decides whether paging goes on.
                                pagingPaused = true;
                                pageCode++;
                                new GetPackage().execute();
                            }
                        }
                    }
                }
            }
        });

        btnBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever SelectedPackage and TotalAmount hold at the moment of the click.
                new BuyPackage().execute();
            }
        });
        tvTotalAmount.setText(getResources().getString(R.string.Rs) + " 0");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the selection each time the screen returns, including after the payment screen.
        TotalAmount = 0;
        SelectedPackage = "";
        tvTotalAmount.setText(getResources().getString(R.string.Rs)+" 0");
        // Setting the same adapter again makes the RecyclerView rebind every row from
        // trePackModels.
        rvPackage.setAdapter(adapter);
    }

    private void init(){
        toolbar =findViewById(R.id.toolbar);
        toolbar.setTitle("Treatment Package");
        setSupportActionBar(toolbar);
        // Non-null here because setSupportActionBar was just called with the toolbar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        rvPackage = findViewById(R.id.rvPackage);
        tvTotalAmount = findViewById(R.id.tvTotalAmount);
        pbLoading = findViewById(R.id.pbLoading);
        btnBuy = findViewById(R.id.btnBuy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves exactly like the back key.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clears the statics so a later visit starts with no selection.
        TotalAmount = 0;
        SelectedPackage = "";
        finish();
    }


    @SuppressLint("StaticFieldLeak")
    private class GetPackage extends AsyncTask<String, Void, String> {
        JSONObject jsonObjectList;
        // The page is gathered here and added to the shown list on the UI thread.
        ArrayList<TrePackModel> pageModels = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Page 0 shows a non-cancelable dialog, and other pages show pbLoading under the list.
            if (pageCode==0) {
                progressDialog = new ProgressDialog(context);
                progressDialog.show();
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
            } else {
                pbLoading.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(String... arg0) {
            String strAPI = "http://www.clinicapp.example/mapp/index.php?view=package&pagecode=" + pageCode;
            strAPI = strAPI.replaceAll(" ", "%20");
            Log.d("strAPI", strAPI);

            try {
                RestClient client = new RestClient(strAPI);
                try {
                    // A failure in Execute is only logged, and getResponse is still read, so the
                    // checks below decide what happens.
                    client.Execute(RequestMethod.POST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String strJsonResult = client.getResponse();
                Log.e("API", strJsonResult);
                // On an empty reply, resCode and resMessage keep their values from the previous
                // reply, and onPostExecute acts on those.
                if (strJsonResult != null && strJsonResult.length() != 0) {
                    jsonObjectList = new JSONObject(strJsonResult);
                    if (jsonObjectList.length() != 0) {
                        resMessage = jsonObjectList.getString("message");
                        resCode = jsonObjectList.getString("msgcode");
                        if (resCode.equalsIgnoreCase("0")) {
                            JSONArray jsonArray = jsonObjectList.getJSONArray("package_list");
                            // An empty package_list adds no rows, but resCode is still "0", so
                            // paging stays on.
                            if (jsonArray != null && jsonArray.length() != 0){
                                for(int i=0;i<jsonArray.length();i++){
                                    JSONObject subObject = jsonArray.getJSONObject(i);
                                    TrePackModel packModel = new TrePackModel();
                                    // getString throws if a key is missing. The catch below then
                                    // ends parsing, but rows already added to pageModels are kept.
                                    packModel.setPackageID(subObject.getString("packageID"));
                                    packModel.setName(subObject.getString("name"));
                                    packModel.setPackage_price(subObject.getString("package_price"));
                                    packModel.setPackage_mrp(subObject.getString("package_mrp"));
                                    packModel.setPackage_desc(subObject.getString("package_desc"));
                                    packModel.setPackage_tax(subObject.getString("package_tax"));
                                    packModel.setDisplay_price(subObject.getString("display_price"));

                                    pageModels.add(packModel);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result is unused; onPostExecute reads the fields that were set here.
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            if (pageCode == 0) {
                progressDialog.dismiss();
            } else {
                pbLoading.setVisibility(View.GONE);
            }
            progressDialog.dismiss();

            // On "0", re-enables paging and shows the rows. On any other code, paging stops and
            // the server's message is shown.
            if (resCode.equalsIgnoreCase("0")) {
                pagingPaused = false;
                // The rows are added to trePackModels, the list handed to the adapter, and the
                // adapter is told to redraw all rows.
                trePackModels.addAll(pageModels);
                adapter.notifyDataSetChanged();
            }else{
                pagingPaused = true;
                Toast.makeText(context, resMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class BuyPackage extends AsyncTask<String, Void, String> {
        JSONObject jsonObjectList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
                progressDialog = new ProgressDialog(context);
                progressDialog.show();
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
        }

        @Override
        protected String doInBackground(String... arg0) {
            // Built by concatenation. Only spaces are encoded on the next line, so a name "A B" is
            // sent as "A%20B".
            String strAPI = "http://www.clinicapp.example/mapp/index.php?view=package_order&userID=" + UserId +"&user_name="+ UserName +"&user_phone="+ MobileNo +"&p_ids="+ SelectedPackage +"&p_total="+ TotalAmount;
            strAPI = strAPI.replaceAll(" ", "%20");
            Log.d("strAPI", strAPI);

            try {
                RestClient client = new RestClient(strAPI);
                try {
                    client.Execute(RequestMethod.POST);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String strJsonResult = client.getResponse();
                Log.e("API", strJsonResult);
                if (strJsonResult != null && strJsonResult.length() != 0) {
                    jsonObjectList = new JSONObject(strJsonResult);
                    if (jsonObjectList.length() != 0) {
                        resMessage = jsonObjectList.getString("message");
                        resCode = jsonObjectList.getString("msgcode");
                        if (resCode.equalsIgnoreCase("0")) {
                            // Read only on success, and passed on as the amount and OrderId
                            // extras.
                            resPackage_orderID = jsonObjectList.getString("package_orderID");
                            resAmount = jsonObjectList.getString("amount");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String result) {
            progressDialog.dismiss();

            if (resCode.equalsIgnoreCase("0")) {
                // Clears the selection before leaving. This activity stays on the back stack, and
                // onResume clears it again on return.
                TotalAmount = 0;
                SelectedPackage = "";
                Intent intent = new Intent(TreatmentPackageActivity.this, PackagePaymentSDKActivity.class);
                intent.putExtra("amount", resAmount);
                intent.putExtra("OrderId", resPackage_orderID);
                intent.putExtra("StredtName", UserName);
                intent.putExtra("StredtPhone", MobileNo);
                intent.putExtra("userID", UserId);
                startActivity(intent);
            }else{
                Toast.makeText(context, resMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
