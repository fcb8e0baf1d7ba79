package com.zalritec.android.util;

public interface GlobalListener {

    void onTimeClick(String s, int pos);

}
