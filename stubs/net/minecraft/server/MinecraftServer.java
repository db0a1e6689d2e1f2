// Stand-in for the Minecraft server, for builds and tests only; not shipped with the mod.
package net.minecraft.server;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_5218;

import java.nio.file.Path;

/**
 * A server on one world folder: it only fires the lifecycle events when it starts and stops.
 */
public class MinecraftServer {

    private final Path worldDir;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
    }

    /** The given folder of the world's save. */
    public Path method_27050(class_5218 savePath) {
        return worldDir.resolve(savePath.getRelativePath()).normalize();
    }

    public void start() {
        ServerLifecycleEvents.SERVER_STARTED.fire(this);
    }

    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.fire(this);
    }
}
