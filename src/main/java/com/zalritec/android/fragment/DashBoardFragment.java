/*
 * Shows the home screen: a two-column grid of icons, an optional banner and a one-time popup, all
 * filled from one "dashboard" request that sends the stored user ID, the FCM token and the
 * device's ANDROID_ID. onViewCreated wires the views, then either calls fetchDashboard or, when
 * offline, shows the retry dialog whose button calls it later; swipe-to-refresh calls it again.
 * The reply callback writes the shared fields (version, popup, banner, book ID, icon list), which
 * the click listeners, the popup and the update check then read. The adapter and its list outlive
 * the view, so a recreated view reuses them, and onDestroy cancels the pending call and closes the
 * retry dialog.
 */
package com.zalritec.android.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.activity.DoctorsNameActivity;
import com.zalritec.android.activity.HealthTrackerActivity;
import com.zalritec.android.activity.NewsLetterActivity;
import com.zalritec.android.activity.Medicines;
import com.zalritec.android.activity.SigninActivity;
import com.zalritec.android.activity.TreatmentPackageActivity;
import com.zalritec.android.activity.UserProfileActivity;
import com.zalritec.android.activity.WebviewActivity;
import com.zalritec.android.adapter.DashBoardAdapter;
import com.zalritec.android.model.DashBoardModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DashBoardFragment extends Fragment {

    private GridLayoutManager gridLayoutManager;
    RecyclerView dashboardRecycle;
    SwipeRefreshLayout swipeContainer;
    ProgressBar pbdload;
    LinearLayout lyt_not_found;
    DashBoardAdapter adapter;
    /**
     * Backing list of the adapter. fetchDashboard clears and refills this same instance, so the
     * adapter built on it sees each new reply after notifyDataSetChanged.
     */
    List<DashBoardModel.IconList> mIconLists;
    Global global;
    /**
     * Main preferences file: the user ID is read from it and the premium type is written to it. A
     * reply with msgcode "1" clears the whole file.
     */
    SharedPreferences mprefs;
    /**
     * Separate preferences file that holds only the popup-shown flag, so clearing mprefs on logout
     * leaves that flag in place.
     */
    SharedPreferences imgMprefs;
    /**
     * Latest dashboard request. Each fetch replaces it, and onDestroy cancels whichever one is
     * current.
     */
    Call<DashBoardModel> call;
    Dialog retryDialog;
    Boolean isRef = false;
    String strVersion = "";
    String strmsg = "";
    String smartphone_version = "";
    String userID = "";
    String deviceID = "";
    String fcmTOKEN = "";
    /**
     * Booking ID from the last successful reply, passed to the prescription and health screens. It
     * stays empty until such a reply arrives.
     */
    String currentBookID = "";
    /**
     * Popup and banner values from the last successful reply. popup must equal "Yes" exactly,
     * including case, for the dialog to be considered.
     */
    String popup="";
    String popup_text="";
    String banner_image="";
    /**
     * When this is empty, tapping the banner does nothing.
     */
    String banner_link="";
    ImageView ivBanner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Global must be initialised before getInstance. Both preference files are opened here
        // because onViewCreated and the reply callback read them.
        Global.initializeInstance(getActivity());
        global = Global.getInstance();
        mprefs = getActivity().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        imgMprefs = getActivity().getSharedPreferences(Constant.PREFS_IMAGE, Context.MODE_PRIVATE);
    }

    /**
     * Returns null until setIsShowImage has run; fetchDashboard uses that to tell whether the
     * popup has already been shown.
     */
    private String getIsShowImage() {
        return imgMprefs.getString(Constant.ShowImage, null);
    }

    private void setIsShowImage(){imgMprefs.edit().putString(Constant.ShowImage, "ok").apply();}


    /**
     * The shown flag is written before the dialog is built, so the popup appears once for as long
     * as the flag stays in PREFS_IMAGE, even if the user never taps a button. The close icon only
     * dismisses; the update button dismisses and then opens UserProfileActivity.
     */
    private void showImageDialog() {
        setIsShowImage();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.CustomAlertDialog);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.image_layout, null);
        ImageView btn_no = view.findViewById(R.id.btn_popup_NO);
        TextView messageText = view.findViewById(R.id.text);
        Button btnUpdate = view.findViewById(R.id.btnUpdate);
        builder.setView(view);
        final  AlertDialog alertDialog = builder.create();
        messageText.setText(popup_text);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                startActivity(new Intent(getContext(), UserProfileActivity.class));
            }
        });
        alertDialog.show();

        // The width is applied after show(), starting from a copy of the window's current
        // attributes so that only width and gravity change. For example, 280 dp becomes 840 px on
        // a 480 dpi screen.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = convertDpToPixel(280, getActivity());
        lp.gravity = Gravity.CENTER;
        alertDialog.getWindow().setAttributes(lp);
    }


    /**
     * Scales dp by densityDpi / 160 and drops the fraction by cutting the float's text at the
     * decimal point. For example, 280 dp at 420 dpi gives 735.0, returned as 735, and 3 dp at 420
     * dpi gives 7.875, returned as 7.
     */
    public static int convertDpToPixel(float dp, Context context) {
        float px = dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Integer.parseInt(String.valueOf(px).contains(".") ? String.valueOf(px).substring(0, String.valueOf(px).indexOf(".")) : String.valueOf(px));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dashboard_view, container, false);
    }

    @SuppressLint("HardwareIds")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // With no logged-in user the empty string is sent as is. If the token lookup throws,
        // fcmTOKEN keeps its previous value, which is empty on first use.
        userID = mprefs.getString(Constant.USER_ID, "");
        deviceID = Settings.Secure.getString(getActivity().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            fcmTOKEN = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("fcm", fcmTOKEN + "   p");
        Log.e("devid", deviceID + "    p");
        init(view);
        dashboardRecycle.setHasFixedSize(true);
        dashboardRecycle.setItemAnimator(new DefaultItemAnimator());
        dashboardRecycle.addItemDecoration(new SpacesItemDecoration(1));
        dashboardRecycle.setLayoutManager(gridLayoutManager);

        // A non-null adapter means the fragment instance survived and only its view was rebuilt,
        // so the existing list is reattached without a new request. Only the first view builds the
        // list and fetches.
        if (adapter == null) {
            mIconLists = new ArrayList<>();
            adapter = new DashBoardAdapter(getActivity(), mIconLists);
            if (global.isNetworkAvailable()) {
                dashboardRecycle.setAdapter(adapter);
                fetchDashboard();
            } else {
                // When offline on first load, an empty adapter is attached and the retry dialog's
                // button is the only way to start the first fetch.
                retry();
                dashboardRecycle.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        } else {
            dashboardRecycle.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeContainer.setRefreshing(true);
                // The refresh indicator is turned off when the reply or the failure arrives, or
                // at once when there is no network.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (global.isNetworkAvailable()) {
                            isRef = true;
                            fetchDashboard();
                        } else {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                });
            }
        });

        // Each item either opens a screen chosen by its keyword, when its link is empty, or opens
        // its link in WebviewActivity.
        adapter.setClickListener(new DashBoardAdapter.DashBoardListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (v != null) {
                    if (position != RecyclerView.NO_POSITION) {
                        String link = "";
                        // Keywords are trimmed and compared without regard to case. A keyword
                        // matching none of the five branches does nothing.
                        if (mIconLists.get(position).getLink().equalsIgnoreCase("")) {
                            // No link: open the screen matching the keyword sent by the server
                            String keyword = mIconLists.get(position).getKeyword().trim();
                            Intent intent;
                            if (keyword.equalsIgnoreCase("treatment")) {
                                intent = new Intent(getActivity(), TreatmentPackageActivity.class);
                                startActivity(intent);
                            } else if (keyword.equalsIgnoreCase("appointment")) {
                                intent = new Intent(getActivity(), DoctorsNameActivity.class);
                                startActivity(intent);
                            }else if (keyword.equalsIgnoreCase("newsletter")) {
                                intent = new Intent(getActivity(), NewsLetterActivity.class);
                                startActivity(intent);
                            } else if (keyword.equalsIgnoreCase("prescription")) {
                                intent = new Intent(getActivity(), Medicines.class);
                                // currentBookID is still empty here if no successful reply has
                                // arrived yet.
                                intent.putExtra("BookID", currentBookID);
                                intent.putExtra("TYPE", "NORMAL");
                                startActivity(intent);
                            } else if (keyword.equalsIgnoreCase("health")) {
                                intent = new Intent(getActivity(), HealthTrackerActivity.class);
                                intent.putExtra("BookID", currentBookID);
                                intent.putExtra("TYPE", "NORMAL");
                                startActivity(intent);
                            }


                        } else {
                            link = mIconLists.get(position).getLink().trim();
                            if (!link.startsWith("http") && !link.startsWith("https"))
                                link = "http://" + link;

                            if (!TextUtils.isEmpty(link) && Patterns.WEB_URL.matcher(link).matches()) {
                                try {
                                    Intent intent = new Intent(getActivity(), WebviewActivity.class);
                                    Log.e("URL", "Adepter" + mIconLists.get(position).getName().trim());
                                    intent.putExtra("webNAME", mIconLists.get(position).getName().trim());
                                    intent.putExtra("webURL", link);
                                    startActivity(intent);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }

            }
        });
        ivBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Unlike icon links, the banner link is passed on without adding a scheme or
                // checking its pattern.
                if(!banner_link.equalsIgnoreCase(""))
                {
                    try {
                        Intent intent = new Intent(getActivity(), WebviewActivity.class);
                        intent.putExtra("webNAME", "Advance Health");
                        intent.putExtra("webURL",banner_link);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }
        });
    }

    /**
     * Retrofit delivers the reply on the main thread. Msgcode "0" refreshes every shared field and
     * view, "1" ends the session, and any other code only stops the spinners. Any exception while
     * reading the reply, including a missing body, ends in the generic error toast.
     */
    private void fetchDashboard() {
        call = ApiClient.getClient().create(HEALTHApi.class)
                .DashboardAPI("dashboard", userID, fcmTOKEN, deviceID);
        call.enqueue(new Callback<DashBoardModel>() {
            @Override
            public void onResponse(Call<DashBoardModel> call, Response<DashBoardModel> response) {
                // Both spinners stop first, so they stop even if reading the body throws.
                pbdload.setVisibility(View.GONE);
                swipeContainer.setRefreshing(false);

                try {
                    if (response.body().getMsgcode().equalsIgnoreCase("0")) {
                        strVersion = response.body().getVersion();
                        strmsg = response.body().getVersionMsg();
                        popup=response.body().getPopup();
                        popup_text=response.body().getPopup_text();
                        banner_image=response.body().getBanner_image();
                        banner_link=response.body().getBanner_link();
                        // An empty banner_image hides the banner. Otherwise Glide loads the image,
                        // caching the source on disk.
                        if(!banner_image.equalsIgnoreCase(""))
                        {
                            ivBanner.setVisibility(View.VISIBLE);
                            Glide.with(getActivity()).load(banner_image).asBitmap().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(ivBanner);
                        }
                        else {
                            ivBanner.setVisibility(View.GONE);
                        }

                        mprefs.edit().putString(Constant.USER_PREMIUM, response.body().getType().trim()).apply();

                        // Shown only when the server asks for it and the flag in PREFS_IMAGE is
                        // still unset.
                        if(popup.equals("Yes") && getIsShowImage()==null) {
                            showImageDialog();
                        }

                        currentBookID = response.body().getBookID().trim();

                        // The version check runs only when the server sent a version. The
                        // installed versionName is compared with it, and the blocking update
                        // dialog appears only when the installed version sorts lower.
                        if (strVersion.length() > 0) {
                            try {

                                if(getActivity()!=null) {
                                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                    smartphone_version = pInfo.versionName;

                                    Log.e("smartphone_version ", smartphone_version);
                                    Log.e("version  ", strVersion);
                                }

                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }

                            if(getActivity()!=null) {

                                if (compare(smartphone_version, strVersion)) {
                                    showUpdateDialog(strmsg);

                                }
                            }

                        }
                        // An empty list hides the grid and shows the not-found layout. The grid is
                        // made visible again by the next reply that has items.
                        mIconLists.clear();
                        mIconLists.addAll(response.body().getIconList());
                        if (mIconLists.size() > 0) {
                            swipeContainer.setVisibility(View.VISIBLE);
                            adapter.notifyDataSetChanged();
                            lyt_not_found.setVisibility(View.GONE);
                        } else {
                            lyt_not_found.setVisibility(View.VISIBLE);
                            swipeContainer.setVisibility(View.GONE);
                        }
                    }
                    else if(response.body().getMsgcode().equalsIgnoreCase("1"))
                    {
                        // Ends the session: the Verify flag is reset, the whole main preferences
                        // file is cleared, and SigninActivity starts in a new task that replaces
                        // the back stack, so Back cannot return to the dashboard.
                        global.setPrefBoolean("Verify", false);

                        SharedPreferences settings = getActivity().getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.clear();
                        editor.apply();

                        Intent intent = new Intent(getActivity().getApplicationContext(), SigninActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        getActivity().finish();
                        global.showToast(response.body().getMessage());

                    }
                } catch (Exception e) {
                    global.showToast("Error Occured. try after some time.");
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<DashBoardModel> call, Throwable t) {
                // A call cancelled by onDestroy also arrives here. The check keeps it silent and
                // avoids touching the views of a destroyed screen.
                if(!call.isCanceled()){
                    t.printStackTrace();
                    global.showToast("Error Occured. try after some time.");
                    if(pbdload!=null){
                        pbdload.setVisibility(View.GONE);
                    }
                    swipeContainer.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The dialog cannot be cancelled. Only a retry while the network is available dismisses it and
     * starts the fetch; it also closes with the screen.
     */
    private void retry() {
        final Dialog dialog = new Dialog(getActivity());
        retryDialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button button = dialog.findViewById(R.id.btnRetryinternet);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network the dialog stays open and only a toast appears.
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    fetchDashboard();
                } else {
                    global.showToast("No internet!");
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Cancelling sends the pending call to onFailure with isCanceled true, so no toast or view
        // update follows after destroy.
        if(call!= null){
            call.cancel();
        }
        if(retryDialog!=null && retryDialog.isShowing()){
            retryDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Gives every item a gap of mSpace pixels on its left, right and bottom. With the value 1 used
     * here, neighbouring items in a row end up 2 px apart.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private final int mSpace;

        SpacesItemDecoration(int space) {
            this.mSpace = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = mSpace;
            outRect.right = mSpace;
            outRect.bottom = mSpace;

            // Add top margin only for the first item to avoid double space between items
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.top = mSpace;
            }
        }
    }


    /**
     * Returns true only when v1 sorts strictly before v2 after normalisation; an equal or higher
     * v1 gives false. The result is also printed to standard output. For example, "1.2" and "1.10"
     * become "   1   2" and "   1  10"; in the last part a space sorts before '1', so the result
     * is true.
     */
    private static boolean compare(String v1, final String v2) {
        String s1 = normalisedVersion(v1);
        String s2 = normalisedVersion(v2);
        final int cmp = s1.compareTo(s2);
        final String cmpStr = cmp < 0 ? "<" : cmp > 0 ? ">" : "==";
        System.out.printf("result: '%s' %s '%s'%n", v1, cmpStr, v2);

        if (cmpStr.contains("<")) {
            return true;
        } else if (cmpStr.contains(">")) {
            return false;
        } else if (cmpStr.contains("==")) {
            return false;
        }

        return false;
    }


    public static String normalisedVersion(String version) {
        return normalisedVersion(version, ".", 4);
    }

    /**
     * Splits on sep taken literally, so "." is not treated as a regex wildcard. Each part is
     * right-aligned to maxWidth with spaces, so plain string order matches numeric order for parts
     * up to maxWidth digits; longer parts are kept whole, not cut. A version with fewer parts
     * forms a prefix, so "1.2" sorts before "1.2.1".
     */
    public static String normalisedVersion(String version, String sep, int maxWidth) {
        String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : split) {
            sb.append(String.format("%" + maxWidth + 's', s));
        }
        return sb.toString();
    }

    /**
     * The dialog cannot be cancelled and both buttons call finishAffinity, so the user either goes
     * to the store page or leaves the app. The app's activities are finished before the store
     * intent starts; if nothing handles market: URIs, a toast appears instead.
     */
    protected void showUpdateDialog(String msg) {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setIcon(R.mipmap.ic_launcher)
                .setTitle("Update Available")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        getActivity().finishAffinity();

                        try {
                            Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(goToMarket);
                        } catch (Exception e) {
                            Toast.makeText(getActivity().getApplicationContext(), "Unable to Connect Try Again...", Toast.LENGTH_LONG).show();
                            e.printStackTrace();
                        }


                    }
                })
                .setNegativeButton("Close",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                getActivity().finishAffinity();
                            }
                        }).create();
        alertDialog.show();
    }

    /**
     * Must run before the rest of onViewCreated, which uses these views and the layout manager
     * right afterwards.
     */
    private void init(View view) {
        dashboardRecycle = view.findViewById(R.id.dashboardRecycle);
        swipeContainer = view.findViewById(R.id.swipeRefreshLayout);
        pbdload = view.findViewById(R.id.pbdload);
        lyt_not_found = view.findViewById(R.id.lyt_not_found);
        ivBanner=view.findViewById(R.id.ivBanner);
        // Two columns. onViewCreated hands this manager to the RecyclerView.
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);
    }

}
