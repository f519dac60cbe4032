/*
 * Wraps one int given at construction and exposes it read-only.
 */
package com.fenrebex.events;

public class ValueHolder {

    private int value;

    public ValueHolder(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
