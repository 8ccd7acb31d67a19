/*
 * A static facade over greenrobot's default bus, so every caller shares one instance. A subscriber
 * receives posts only between register and unregister.
 */
package events;

/**
 * The app's one event bus: the default greenrobot EventBus 2.4. Subscribers name their handlers
 * onEvent(X) (posting thread) or onEventMainThread(X) (main thread).
 */
public final class EventBus {

    private EventBus() { }

    public static void post(Object event) {
        de.greenrobot.event.EventBus.getDefault().post(event);
    }

    public static void register(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().register(subscriber);
    }

    public static void unregister(Object subscriber) {
        de.greenrobot.event.EventBus.getDefault().unregister(subscriber);
    }
}
