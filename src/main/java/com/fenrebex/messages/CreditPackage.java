/*
 * Holds one credit package's title, subtitle, detail text and enabled flag. All are set once in
 * the constructor, since there are no setters.
 */
package com.fenrebex.messages;

public class CreditPackage {

    private String title;
    private String subtitle;
    private String detail;
    private Boolean enabled;

    public CreditPackage(String title, String subtitle, String detail, Boolean enabled) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.enabled = enabled;
    }

    /**
     * Boxed Boolean, so it returns null if null was passed in.
     */
    public Boolean isEnabled() {
        return enabled;
    }

    public String getDetail() {
        return detail;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
