package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class ChatHelpModel {
    private String msgcode = "";
    private String message = "";
    private List<MsgList> msgList = new ArrayList<>();

    public String getMsgcode() {
        return msgcode;
    }

    public String getMessage() {
        return message;
    }

    public List<MsgList> getMsgList() {
        return msgList;
    }

    public static class MsgList {
        private String name = "";
        private String msg = "";
        private String date = "";
        private String position = "";

        public String getName() {
            return name;
        }

        public String getMsg() {
            return msg;
        }

        public String getDate() {
            return date;
        }

        public String getPosition() {
            return position;
        }
    }
}
