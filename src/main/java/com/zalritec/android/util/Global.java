/*
 * Provides one process-wide helper holding a Context, with access to preferences, a network check,
 * keyboard hiding and toasts. Callers must run initializeInstance once, or getInstance throws. The
 * boolean getters and setters use the default shared preferences. The named "APPname" file is
 * touched only by clear, which wipes both stores.
 */
package com.zalritec.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

public class Global {

    /**
     * Set once by initializeInstance and never reset, so the first Context passed is kept for the
     * life of the process.
     */
    private static Global sInstance;

    private final SharedPreferences mPref;

    private static final String PREF_NAME = "APPname";

    /**
     * Holds the same text as the "Verify" key that the messaging service reads through
     * getPrefBoolean.
     */
    private static final String KEY_VALUE = "Verify";

    private Context context;

    public static synchronized void initializeInstance(Context context) {

        Log.e("checkglobal","initialize");

        // Later calls are ignored, even when they pass a different Context.
        if (sInstance == null) {

            Log.e("checkglobal","initialize_instance_null");

            sInstance = new Global(context);
        }
    }

    private Global(Context context) {

        Log.e("checkglobal","constructor");

        this.context = context;

        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized Global getInstance() {

        Log.e("checkglobal","synch_getinstance");

        if (sInstance == null) {

            Log.e("checkglobal","synch_instance_null");

            // Throws instead of creating an instance lazily, because no Context is available at
            // this point.
            throw new IllegalStateException(Global.class.getSimpleName()
                    + " is not initialized, call initializeInstance(..) method first.");
        }

        return sInstance;
    }

    /**
     * This method checks for network connectivity.
     *
     * @return true if an active network is connected
     */
    public synchronized boolean isNetworkAvailable() {
        return checkNetworkAvailable();
    }

    private boolean checkNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so that case yields
        // false.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void setPrefBoolean(String key , Boolean value){
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        // apply writes in the background and returns at once. A read right after still sees the
        // new value, through the in-memory preferences.
        editor.apply();
    }

    public boolean getPrefBoolean(String key , Boolean value){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, value);
    }

    public void hideKeyboard(Context context){
        // The passed context must be an Activity, or the cast throws ClassCastException. Nothing
        // happens when no view has focus.
        Activity activity = (Activity) context;
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showToast(String message){
        if(context != null){
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both stores are cleared with a synchronous commit. The result reflects only the "APPname"
     * file; the result of clearing the default preferences is not checked.
     */
    public boolean clear() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        return mPref.edit().clear().commit();
    }

}
