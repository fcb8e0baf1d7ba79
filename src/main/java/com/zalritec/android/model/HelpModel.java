package com.zalritec.android.model;

/** The answer code and message that every answer of the server carries. */
public class HelpModel {
    private String msgcode = "";
    private String message = "";

    public String getMsgcode() {
        return msgcode;
    }

    public String getMessage() {
        return message;
    }
}
