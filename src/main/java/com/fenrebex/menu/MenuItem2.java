/*
 * Holds the title, subtitle, enabled and checked flags and click listener of one menu entry. After
 * construction only the two flags can change.
 */
package com.fenrebex.menu;

import android.view.View;

public class MenuItem2 {
    private String title;
    private String subtitle;
    /**
     * These are boxed Booleans, so the constructor may store null and the getters then return
     * null. The setters take primitives, so once a setter has run, that flag is never null.
     */
    private Boolean enabled;
    private Boolean checked;
    private View.OnClickListener clickListener;

    public MenuItem2(String title, String subtitle, Boolean enabled, Boolean checked, View.OnClickListener clickListener) {
        this.title = title;
        this.subtitle = subtitle;
        this.enabled = enabled;
        this.checked = checked;
        this.clickListener = clickListener;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
