package com.fenrebex.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds a single shared instance for the whole app.
 */

public class SharedInstanceHolder {

    private static final EventBus instance = new EventBus();

    public static EventBus getInstance() {
        return instance;
    }
}
