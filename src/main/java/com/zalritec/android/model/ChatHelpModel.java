/*
 * Holds a list of chat messages as MsgList rows, alongside the message code and message inherited
 * from HelpModel.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class ChatHelpModel extends HelpModel {
    private List<MsgList> msgList = new ArrayList<>();

    public List<MsgList> getMsgList() {
        return msgList;
    }

    /**
     * One message. position is a string like every other field here, so any numeric use must parse
     * it first.
     */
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
