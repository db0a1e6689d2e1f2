// Stand-in for Fabric Loader, for builds and tests only; not shipped with the mod.
package net.fabricmc.api;

/**
 * A mod's client entrypoint; the stand-in server never calls it.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
