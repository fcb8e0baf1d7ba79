/*
 * Holds the dashboard answer: a version string and version message, popup flag and text, a banner
 * image and link, a type, a bookID, and a list of IconList entries. It also carries the message
 * code and message inherited from HelpModel. Every value is a raw string; nothing here compares
 * versions or reads the popup value.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class DashBoardModel extends HelpModel {
    private String version = "";
    private String versionMsg = "";
    private String popup = "";
    private String popup_text = "";
    private String banner_image = "";
    private String banner_link = "";
    private String type = "";
    private String bookID = "";
    /**
     * Empty by default and returned as the same instance, so callers see and share one list.
     */
    private List<IconList> iconList = new ArrayList<>();

    public String getVersion() {
        return version;
    }

    public String getVersionMsg() {
        return versionMsg;
    }

    public String getPopup() {
        return popup;
    }

    public String getPopup_text() {
        return popup_text;
    }

    public String getBanner_image() {
        return banner_image;
    }

    public String getBanner_link() {
        return banner_link;
    }

    public String getType() {
        return type;
    }

    public String getBookID() {
        return bookID;
    }

    public List<IconList> getIconList() {
        return iconList;
    }

    /**
     * One dashboard icon: a display name, an image reference, a keyword and a link, all strings
     * that default to empty.
     */
    public static class IconList {
        private String name = "";
        private String image = "";
        private String keyword = "";
        private String link = "";

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }

        public String getKeyword() {
            return keyword;
        }

        public String getLink() {
            return link;
        }
    }
}
