/*
 * Holds one notification's details: title, image, date, description, a YouTube link and a share
 * text, all plain strings that default to empty. It also carries the inherited message code and
 * message.
 */
package com.zalritec.android.model;

public class NotificationDetailModel extends HelpModel {
    private String title = "";
    private String image = "";
    private String date = "";
    private String desc = "";
    private String youtube_link = "";
    private String share = "";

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
