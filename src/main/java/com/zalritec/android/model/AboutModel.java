/*
 * Holds About entries on top of the message and msgcode getters that HelpActivity reads from
 * HelpModel. Each entry has text, an image and five social link strings. There are no setters, the
 * fields start as empty strings and an empty list, and the getters return them as stored.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class AboutModel extends HelpModel {
    private List<About> about = new ArrayList<>();

    public List<About> getAbout() {
        // Returns the list itself, not a copy, so a caller's changes show in the model.
        return about;
    }

    public static class About {
        private String text = "";
        private String image = "";
        private String facebookLink = "";
        private String googleLink = "";
        private String instaLink = "";
        private String twitterLink = "";
        private String linkdinLink = "";

        public String getText() {
            return text;
        }

        public String getImage() {
            return image;
        }

        public String getFacebookLink() {
            return facebookLink;
        }

        public String getGoogleLink() {
            return googleLink;
        }

        public String getInstaLink() {
            return instaLink;
        }

        public String getTwitterLink() {
            return twitterLink;
        }

        public String getLinkdinLink() {
            return linkdinLink;
        }
    }
}
