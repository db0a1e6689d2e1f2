package fr.torrovio;

import fr.torrovio.store.ServerDataStore;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_5218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server entry point; the store's lifetime follows the server's, from start to stop.
 */
public class CustomServerData implements ModInitializer {

    public static final String MOD_ID = "custom-server-data";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Custom Server Data initializing...");

        // Server has started — world directory is known, safe to init store
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            ServerDataStore.init(server.method_27050(class_5218.field_24188));
        });

        // Server is stopping — flush data and clean up
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // Saves every registered file before the cache and world path are cleared.
            ServerDataStore.shutdown();
        });

        LOGGER.info("Custom Server Data ready");
    }
}
