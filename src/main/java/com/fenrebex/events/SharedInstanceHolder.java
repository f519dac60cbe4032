package com.fenrebex.events;

import dispatch.events.core.EventDispatcher;

/**
 * Holds a single shared instance for the whole app.
 */

public class SharedInstanceHolder {

    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }
}
