// Stand-in for Fabric API, for builds and tests only; not shipped with the mod.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.minecraft.server.MinecraftServer;

import java.util.ArrayList;
import java.util.List;

/**
 * Server start and stop events, fired by the stand-in server.
 */
public final class ServerLifecycleEvents {

    public static final Event SERVER_STARTED = new Event();
    public static final Event SERVER_STOPPING = new Event();

    private ServerLifecycleEvents() {}

    public interface Listener {
        void onServerEvent(MinecraftServer server);
    }

    public static final class Event {
        private final List<Listener> listeners = new ArrayList<>();

        public void register(Listener listener) {
            listeners.add(listener);
        }

        /** Calls every registered listener, in the order they registered. */
        public void fire(MinecraftServer server) {
            for (Listener listener : listeners) listener.onServerEvent(server);
        }
    }
}
