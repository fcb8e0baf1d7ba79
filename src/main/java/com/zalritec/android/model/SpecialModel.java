/*
 * Only a holder for the nested CategoryList record of name, description and icon. Unlike the other
 * models here, SpecialModel does not extend HelpModel and has no fields of its own.
 */
package com.zalritec.android.model;

public class SpecialModel {
    public static class CategoryList {
        private String name = "";
        private String desc = "";
        private String icon = "";

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getIcon() {
            return icon;
        }
    }
}
