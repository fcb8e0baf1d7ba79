package com.zalritec.android.model;

public class NotificationDetailModel {
    private String msgcode = "";
    private String message = "";
    private String title = "";
    private String image = "";
    private String date = "";
    private String desc = "";
    private String youtube_link = "";
    private String share = "";

    public String getMsgcode() {
        return msgcode;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public String getDate() {
        return date;
    }

    public String getDesc() {
        return desc;
    }

    public String getYoutube_link() {
        return youtube_link;
    }

    public String getShare() {
        return share;
    }
}
