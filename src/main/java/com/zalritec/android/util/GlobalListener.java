package com.zalritec.android.util;

/**
 * Callback interface with a single method.
 */
public interface GlobalListener {

    /**
     * Receives the time text and its integer position.
     */
    void onTimeClick(String time, int pos);

}
