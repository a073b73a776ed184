// Stand-in for Fabric API's Event: keeps its listeners in the order they register.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;

public class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) {
        // A null listener is kept here; Fabric API refuses it with an exception.
        listeners.add(listener);
    }

    /** The listeners, for the stand-in game to call. */
    public List<T> listeners() {
        return listeners;
    }
}
