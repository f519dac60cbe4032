/*
 * Holds a nullable Boolean flag and an int count, both fixed at construction and exposed only
 * through getters.
 */
package com.fenrebex.events;

public class FlagCountHolder {

    private Boolean flag;

    private int count;

    public FlagCountHolder(String type, Boolean value, int count) {
        this.flag = value;
        this.count = count;
    }

    public Boolean getFlag() {
        return flag;
    }

    public int getCount() {
        return count;
    }
}
