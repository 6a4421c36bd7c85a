/*
 * Holds one point's longitude, latitude, site name and id, mark, name, GPS range, automatch value
 * and sequence; each setter stores its argument unchanged, with no range or null checks.
 */
package com.peldatra.mobilepatrol.PointBean;

public class PointBean {

    /**
     * Every field is public and the class has no getters, so callers read the fields directly and
     * may also write them without using the setters.
     */
    public double longitude;
    public double latitude;
    public String site_name;
    public int site_id;
    public String pointmark;
    public String pointname;
    public int gps_range;
    public int automatch;
    public int sequence;

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setSite_name(String site_name) {
        this.site_name = site_name;
    }

    public void setSite_id(int site_id) {
        this.site_id = site_id;
    }

    public void setPointmark(String pointmark) {
        this.pointmark = pointmark;
    }

    public void setPointname(String pointname) {
        this.pointname = pointname;
    }

    public void setGps_range(int gps_range) {
        this.gps_range = gps_range;
    }
    public void setSequence(int sequence) { this.sequence = sequence; }

    /**
     * The setter's name spells AutoMatch with a capital M, unlike the field automatch.
     */
    public void setAutoMatch(int automatch) {
        this.automatch = automatch;
    }
}
