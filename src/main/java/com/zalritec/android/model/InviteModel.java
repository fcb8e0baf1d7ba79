package com.zalritec.android.model;

public class InviteModel {
    private String msgcode = "";
    private String message = "";

    public String getMsgcode() {
        return msgcode;
    }

    public String getMessage() {
        return message;
    }
}
