/*
 * Holds one treatment package as strings with getters and setters. TrePackAdapter trims and shows
 * name, price, MRP, description and tax, matches packageID against the current selection, and
 * parses package_price when a row is toggled.
 */
package com.zalritec.android.model;

public class TrePackModel {
    /**
     * Compared after trimming with the ids split from TreatmentPackageActivity.SelectedPackage,
     * both to show the checkbox and to toggle the row.
     */
    private String packageID = "";
    private String name = "";
    /**
     * TrePackAdapter.toggle trims this and passes it to Integer.parseInt, so it must hold a whole
     * number, spaces around it allowed, or the tap throws.
     */
    private String package_price = "";
    private String package_mrp = "";
    private String package_desc = "";
    private String package_tax = "";
    private String display_price = "";

    public String getPackageID() {
        return packageID;
    }

    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPackage_price() {
        return package_price;
    }

    public void setPackage_price(String package_price) {
        this.package_price = package_price;
    }

    public String getPackage_mrp() {
        return package_mrp;
    }

    public void setPackage_mrp(String package_mrp) {
        this.package_mrp = package_mrp;
    }

    public String getPackage_desc() {
        return package_desc;
    }

    public void setPackage_desc(String package_desc) {
        this.package_desc = package_desc;
    }

    public String getPackage_tax() {
        return package_tax;
    }

    public void setPackage_tax(String package_tax) {
        this.package_tax = package_tax;
    }

    public void setDisplay_price(String display_price) {
        this.display_price = display_price;
    }
}
