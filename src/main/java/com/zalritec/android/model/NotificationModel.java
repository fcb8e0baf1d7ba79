/*
 * Holds a list of notification entries as OfferList rows, alongside the message code and message
 * inherited from HelpModel.
 */
package com.zalritec.android.model;

import java.util.ArrayList;
import java.util.List;

public class NotificationModel extends HelpModel {
    private List<OfferList> offerList = new ArrayList<>();

    public List<OfferList> getOfferList() {
        return offerList;
    }

    /**
     * One entry: an id used to look up its details, a title, an image and an addedOn string. The
     * date is not parsed.
     */
    public static class OfferList {
        private String offerID = "";
        private String title = "";
        private String image = "";
        private String addedOn = "";

        public String getOfferID() {
            return offerID;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public String getAddedOn() {
            return addedOn;
        }
    }
}
