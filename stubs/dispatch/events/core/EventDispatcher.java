/*
 * Replacement for the event bus library (not available here): hands on to greenrobot EventBus.
 */
package dispatch.events.core;

import org.greenrobot.eventbus.EventBus;

public class EventDispatcher extends EventBus {
}
