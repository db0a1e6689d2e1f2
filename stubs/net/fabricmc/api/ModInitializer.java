// Stand-in for Fabric Loader, for builds and tests only; not shipped with the mod.
package net.fabricmc.api;

/**
 * A mod's main entrypoint, called once when the server loads its mods.
 */
public interface ModInitializer {
    void onInitialize();
}
