/*
 * Shows a paged help chat for the stored user and sends the user's new messages to the server.
 * onCreate reads the user id and extras, wires the views, and starts getAllMsgCall, which fetches
 * page pageCode through Retrofit and hands it to setChatMessages to build one bubble per message.
 * Reaching the top of the scroll view raises pageCode and loads the next page. isPagination blocks
 * new scroll-triggered loads until the current one ends. sendMSGCall posts the typed text and,
 * when msgcode is "0", showSentMessage appends a local bubble. retryInternet shows a blocking
 * dialog that reruns the load once a connection exists.
 */
package com.zalritec.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalritec.android.R;
import com.zalritec.android.model.ChatHelpModel;
import com.zalritec.android.model.HelpModel;
import com.zalritec.android.util.ApiClient;
import com.zalritec.android.util.Constant;
import com.zalritec.android.util.Global;
import com.zalritec.android.util.HEALTHApi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ConsultingHelpActivity extends AppCompatActivity {

    Toolbar toolbar;
    EditText sendMsgEdt;
    ImageView sendMsgBtn;
    LinearLayout msgLayout;
    LinearLayout sendLin;
    ProgressDialog sendProgress;
    LinearLayout lyt_not_found;

    /**
     * Holds only the latest page from the server, because getAllMsgCall clears it before adding
     * each non-empty page; earlier pages exist only as views in msgLayout.
     */
    List<ChatHelpModel.MsgList> allMsgList = new ArrayList<>();
    /**
     * Read from shared preferences in onCreate, with an empty string when nothing is stored, and
     * sent as is with every load and send request.
     */
    String strUserId = "";
    Call<HelpModel> sendMsgCall;
    Call<ChatHelpModel> getChatsCall;
    SharedPreferences mprefs;
    ProgressDialog getAllChatProgress;
    Global global;
    boolean canLoadMore = true;
    /**
     * Set when a scroll to the top starts a load, and cleared when the response or a non-canceled
     * failure arrives, so repeated scroll events at the top start only one request.
     */
    boolean isPagination = false;
    ScrollView scrollText;
    /**
     * Zero-based page number sent with the message list request. Page 0 rebuilds the chat scrolled
     * to the bottom; higher pages are added above what is already shown.
     */
    int pageCode = 0;
    /**
     * Taken from the launch extras; the value "chat" makes back navigation open MainActivity.
     */
    String TYPE = "";
    String userID = "";

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The shared Global is initialized with this activity before it is fetched; global is then
        // used for network checks, toasts and hiding the keyboard.
        Global.initializeInstance(this);
        global=Global.getInstance();
        setContentView(R.layout.activity_consulting_help);
        mprefs = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        strUserId = mprefs.getString(Constant.USER_ID, "");
        // Without extras both fields stay empty strings; with extras that lack a key, getString
        // returns null for that field.
        Bundle extras= getIntent().getExtras();
        if(extras!=null)
        {
            TYPE=extras.getString("TYPE");
            userID=extras.getString("userID");
        }
        sendMsgEdt = findViewById(R.id.sendMsgEdt);
        sendMsgBtn = findViewById(R.id.sendMsgBtn);
        msgLayout = findViewById(R.id.msgLayout);
        sendLin = findViewById(R.id.sendLin);
        lyt_not_found = findViewById(R.id.lyt_not_found);
        scrollText =findViewById(R.id.chatScroll);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Chat with US");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Starts from an empty message area so that page 0 fills msgLayout from scratch.
        msgLayout.removeAllViews();

        // The first page loads only when a connection exists; otherwise the retry dialog blocks
        // the screen until Retry finds one.
        if (global.isNetworkAvailable()) {
            getAllMsgCall();
        }
        else {
            retryInternet();
        }

        sendMsgEdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the input scrolls the chat to its newest message after a 500 ms delay
                // instead of scrolling at once.
                scrollText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scrollText.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);
            }
        });
        sendMsgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked and sent, so a message of only spaces is not sent.
                if (sendMsgEdt.getText().toString().trim().length() > 0)
                {
                    // The keyboard is hidden before the network check, so it closes even when the
                    // send is refused for lack of a connection.
                    global.hideKeyboard(ConsultingHelpActivity.this);
                    if (global.isNetworkAvailable())
                        sendMSGCall(sendMsgEdt.getText().toString().trim());
                    else
                        global.showToast("No Internet. ! try after some time");
                }
                else
                {
                    global.showToast("type message first!");
                }
            }
        });
        // Reaching the top of the chat loads the next (older) page
        final ViewTreeObserver.OnScrollChangedListener onScrollChangedListener =
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {
                        // A scroll offset of 0 means the view is at its very top, which is the
                        // trigger for loading an older page.
                        if (scrollText.getScrollY() == 0) {
                            global.hideKeyboard(ConsultingHelpActivity.this);
                            if (!isPagination) {
                                isPagination = true;
                                // The page number goes up before the request. A failed load rolls
                                // it back, so the next reach of the top asks for the same page.
                                pageCode+=1;
                                if (global.isNetworkAvailable()) {
                                    getAllMsgCall();
                                } else {
                                    retryInternet();
                                }
                            }
                        }
                    }
                };

        // The scroll listener is attached on the first touch instead of in onCreate, so scrolls
        // made by code before any touch cannot start a page load. If the saved observer is no
        // longer alive, the listener moves to the view's current observer.
        scrollText.setOnTouchListener(new View.OnTouchListener() {
            private ViewTreeObserver observer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (observer == null) {
                    observer = scrollText.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                } else if (!observer.isAlive()) {
                    observer.removeOnScrollChangedListener(onScrollChangedListener);
                    observer = scrollText.getViewTreeObserver();
                    observer.addOnScrollChangedListener(onScrollChangedListener);
                }
                // Returning false leaves the touch unconsumed, so the ScrollView still scrolls
                // normally.
                return false;
            }
        });

    }
    /**
     * Shows a non-cancelable progress dialog and requests page pageCode for the "user_message"
     * action. When msgcode is "0" and the list has entries, page 0 clears the layout and rebuilds
     * it, while later pages build with isTopFill true. An empty list or another code only shows
     * the server message. In every handled response the dialog closes and isPagination is cleared.
     */
    private void getAllMsgCall() {
        getAllChatProgress = new ProgressDialog(this);
        getAllChatProgress.setMessage("Loading...");
        getAllChatProgress.setCancelable(false);
        getAllChatProgress.show();
        final HEALTHApi request = ApiClient.getClient().create(HEALTHApi.class);
        getChatsCall = request.GetMSGListAPI("user_message",strUserId,pageCode);
        getChatsCall.enqueue(new Callback<ChatHelpModel>() {
            @Override
            public void onResponse(Call<ChatHelpModel> call, Response<ChatHelpModel> response) {
                // An HTTP error has no body: handled as a failed load.
                if (response.body() == null) {
                    // This calls the callback's own onFailure, so the page rollback, toast and
                    // dialog close run just as they do for a network error.
                    onFailure(call, new Exception("HTTP " + response.code()));
                    return;
                }
                // A msgcode of "0" marks success; any other code is shown to the user through the
                // server's message.
                if(response.body().getMsgcode().equalsIgnoreCase("0")) {
                    if (response.body().getMsgList().size()>0) {
                        allMsgList.clear();
                        allMsgList.addAll(response.body().getMsgList());
                        // Only the first page empties msgLayout first; later pages keep the
                        // bubbles already shown.
                        if (pageCode==0)
                        {
                            msgLayout.removeAllViews();
                            setChatMessages(false);
                        }
                        else
                        {
                            setChatMessages(true);
                        }
                        canLoadMore = true;
                    }
                    else {
                        global.showToast(response.body().getMessage().trim());
                    }
                }
                else {
                    canLoadMore = true;
                    global.showToast(response.body().getMessage().trim());
                }
                if(getAllChatProgress != null && getAllChatProgress.isShowing())
                    getAllChatProgress.dismiss();

                isPagination = false;
            }
            @Override
            public void onFailure(Call<ChatHelpModel> call, Throwable t) {
                // getChatsCall is canceled only in onDestroy, so a canceled call means the screen
                // is closing and no state is reset or message shown.
                if (!call.isCanceled()) {
                    isPagination = false;
                    // The rollback undoes the increment made by the scroll listener. For example,
                    // a failed load of page 3 sets pageCode back to 2, so the next reach of the
                    // top asks for page 3 again. Page 0 stays at 0.
                    if (pageCode > 0)
                        pageCode -= 1;
                    t.printStackTrace();
                    global.showToast("Message loading failed! try again");
                    if(getAllChatProgress != null && getAllChatProgress.isShowing())
                        getAllChatProgress.dismiss();
                }
            }
        });
    }

    /**
     * Builds one vertical bubble for each entry of allMsgList, holding the name (only for "left"
     * entries), the HTML-rendered text and the date. "right" entries align to the end with the
     * in_send background and a 100 px start margin; all others align to the start with out_rece
     * and a 100 px end margin. isTopFill only decides whether the chat scrolls to the bottom
     * afterwards.
     */
    private void setChatMessages(final boolean isTopFill) {
        for(int i=0; i<allMsgList.size(); i++) {
            // The index is written twice followed by "1" and parsed. For example, i = 3 gives
            // "331" and id 331, and i = 0 gives "001" and id 1. The bubble and its three text
            // views all receive this same id.
            int MsgContId = Integer.parseInt("" + i + i + "1");
            String userName = allMsgList.get(i).getName().trim();
            String msg = allMsgList.get(i).getMsg().trim();
            String Date = allMsgList.get(i).getDate().trim();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout chatMsgLin = new LinearLayout(this);
            chatMsgLin.setId(MsgContId);
            chatMsgLin.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The position field is compared ignoring case, so "Right" and "RIGHT" also count as
            // right-aligned.
            if (allMsgList.get(i).getPosition().equalsIgnoreCase("right")) {
                layoutParams.gravity = GravityCompat.END;
                layoutParams.setMargins(100, 7, 10, 5);
                chatMsgLin.setBackgroundResource(R.drawable.in_send);
                nameParams.gravity = GravityCompat.END;
            } else {
                layoutParams.gravity = GravityCompat.START;
                layoutParams.setMargins(10, 7, 100, 5);
                chatMsgLin.setBackgroundResource(R.drawable.out_rece);
                nameParams.gravity = GravityCompat.START;
            }
            TextView tvName = new TextView(this);
            // The sender name is added only for "left" messages; right-aligned bubbles show just
            // text and date.
            if (allMsgList.get(i).getPosition().equalsIgnoreCase("left")) {
                tvName.setGravity(GravityCompat.START);
            }
            tvName.setText(userName);
            tvName.setId(MsgContId);
            tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            TextView tvMsg = new TextView(this);
            tvMsg.setId(MsgContId);
            // Html.fromHtml turns markup in the message into styled text instead of showing the
            // tags.
            tvMsg.setText(Html.fromHtml(msg));
            tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            tvMsg.setTextColor(Color.BLACK);
            LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            msgParams.gravity = GravityCompat.START;
            if (allMsgList.get(i).getPosition().equalsIgnoreCase("right"))
            {
                tvMsg.setPadding(0,0,0,0);
            }
            else
            {
                tvMsg.setPadding(0,0,0,0);
            }
            TextView tvDate = new TextView(this);
            tvDate.setId(MsgContId);
            tvDate.setText(Date);
            tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
            LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            dateParams.gravity=GravityCompat.END;
            if (allMsgList.get(i).getPosition().equalsIgnoreCase("left")) {
                tvName.setLayoutParams(nameParams);
            }
            tvMsg.setLayoutParams(msgParams);
            tvDate.setLayoutParams(dateParams);
            if (allMsgList.get(i).getPosition().equalsIgnoreCase("left")) {
                chatMsgLin.addView(tvName);
            }
            chatMsgLin.addView(tvMsg);
            chatMsgLin.addView(tvDate);
            chatMsgLin.setLayoutParams(layoutParams);
            // Each bubble is inserted at index 0, so the last entry of allMsgList ends up at the
            // top of msgLayout.
            if (isTopFill)
                msgLayout.addView(chatMsgLin, 0);
            else
                msgLayout.addView(chatMsgLin, 0);

            // The scroll is posted so that it runs after the new view has been laid out; for page
            // 0 it moves to the bottom, and for older pages nothing scrolls.
            scrollText.post(new Runnable() {
                @Override
                public void run() {
                    if (!isTopFill) {
                        scrollText.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }
            });
        }
    }

    /**
     * Shows a non-cancelable "Sending..." dialog and posts the trimmed text with the
     * "send_message" action. On msgcode "0" the text is shown locally through showSentMessage. On
     * any other code the input is cleared and the server message is shown. The dialog closes in
     * every handled outcome.
     */
    private void sendMSGCall(final String msgData){
        sendProgress = new ProgressDialog(this);
        sendProgress.setMessage("Sending...");
        sendProgress.setCancelable(false);
        sendProgress.show();
        final HEALTHApi request = ApiClient.getClient().create(HEALTHApi.class);
        sendMsgCall = request.SendMSGAPI("send_message",strUserId,msgData);
        sendMsgCall.enqueue(new Callback<HelpModel>() {
            @Override
            public void onResponse(Call<HelpModel> call, Response<HelpModel> response) {
                // An HTTP error has no body: handled as a failed send.
                if (response.body() == null) {
                    onFailure(call, new Exception("HTTP " + response.code()));
                    return;
                }
                if(response.body().getMsgcode().equalsIgnoreCase("0")) {
                    // The bubble is built from the text that was sent rather than from a server
                    // reply, and false appends it at the bottom.
                    showSentMessage(msgData,false);
                }
                else {
                    // On a rejected send the input is cleared as well, so the user must type the
                    // message again.
                    if (sendMsgEdt.length()>0)
                        TextKeyListener.clear(sendMsgEdt.getText());
                    global.showToast(response.body().getMessage().trim());
                }
                if(sendProgress != null && sendProgress.isShowing())
                    sendProgress.dismiss();
            }
            @Override
            public void onFailure(Call<HelpModel> call, Throwable t) {
                // A canceled call skips the toast and leaves the progress dialog as it is.
                if (!call.isCanceled()) {
                    t.printStackTrace();
                    global.showToast("Message sending failed! try again");
                    if(sendProgress != null && sendProgress.isShowing())
                        sendProgress.dismiss();
                }
            }
        });
    }

    /**
     * Builds a bubble styled like a "right" entry of setChatMessages but without a name, and dates
     * it with the device's current time. isTopReach true inserts it at the top and scrolls up;
     * false appends it at the bottom and scrolls down. The input is cleared only after the bubble
     * has been built from sMsg.
     */
    private void showSentMessage(String sMsg, final boolean isTopReach)
    {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout chatMsgLin = new LinearLayout(this);
        chatMsgLin.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = GravityCompat.END;
        layoutParams.setMargins(100, 7, 10, 7);
        chatMsgLin.setBackgroundResource(R.drawable.in_send);
        nameParams.gravity = GravityCompat.END;
        TextView tvMsg = new TextView(this);
        tvMsg.setText(Html.fromHtml(sMsg));
        tvMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tvMsg.setTextColor(Color.BLACK);
        LinearLayout.LayoutParams msgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        msgParams.gravity = GravityCompat.START;
        tvMsg.setPadding(0,0,0,0);
        TextView tvDate = new TextView(this);
        // The pattern gives day-month-year and a 24-hour time, using the device's default locale
        // and time zone.
        tvDate.setText(new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date()));
        tvDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
        LinearLayout.LayoutParams dateParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dateParams.gravity=GravityCompat.END;
        dateParams.setMargins(0,0,0,0);
        tvMsg.setLayoutParams(msgParams);
        tvDate.setLayoutParams(dateParams);
        chatMsgLin.addView(tvMsg);
        chatMsgLin.addView(tvDate);
        chatMsgLin.setLayoutParams(layoutParams);
        if (isTopReach)
            msgLayout.addView(chatMsgLin, 0);
        else
            msgLayout.addView(chatMsgLin);

        scrollText.post(new Runnable() {
            @Override
            public void run() {
                if (isTopReach)
                    scrollText.fullScroll(ScrollView.FOCUS_UP);
                else
                    scrollText.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });

        if (sendMsgEdt.length()>0)
            TextKeyListener.clear(sendMsgEdt.getText());
    }

    /**
     * Only the load call is canceled here, which makes its onFailure return early through the
     * isCanceled check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getChatsCall != null)
            getChatsCall.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The default back handling runs first. When the screen was opened with TYPE "chat",
     * MainActivity is then started, so leaving the chat leads to it.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        global.hideKeyboard(this);
        if(TYPE.equalsIgnoreCase("chat"))
        {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
        else {
            finish();
        }
    }

    /**
     * A dialog that cannot be dismissed by back or by an outside touch. Retry reruns getAllMsgCall
     * with the current pageCode only when a connection exists; otherwise it shows a toast and the
     * dialog stays. When the scroll path called this, pageCode has already been raised, so Retry
     * loads that newer page.
     */
    public void retryInternet() {
        final Dialog dialog = new Dialog(ConsultingHelpActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.layout_nointernet);
        Button btnRetry = dialog.findViewById(R.id.btnRetryinternet);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (global.isNetworkAvailable()) {
                    dialog.dismiss();
                    getAllMsgCall();
                } else {
                    Toast.makeText(ConsultingHelpActivity.this,"No internet !",Toast.LENGTH_SHORT).show();

                }
            }
        });
        dialog.show();
    }
}
