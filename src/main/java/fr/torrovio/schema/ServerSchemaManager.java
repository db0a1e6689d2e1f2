/*
 * Keeps a static three-level registry of variable definitions, grouped by mod id, then file name,
 * then key. Mods register definitions here, and the data store walks this registry to decide which
 * files to load and save and to find the definition that validates each value. The maps are plain
 * HashMaps with no locking.
 */
package fr.torrovio.schema;

import fr.torrovio.CustomServerData;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class ServerSchemaManager {

    // modId -> fileName -> key -> VariableDefinition
    private static final Map<String, Map<String, Map<String, ServerVariableDefinition>>> REGISTRY = new HashMap<>();

    private ServerSchemaManager() {}

    // ─── Registration ─────────────────────────────────────────────────────────

    public static void register(String modId, String fileName, ServerVariableDefinition def) {
        // Registering the same key twice in one file replaces the earlier definition without a
        // warning.
        REGISTRY
                .computeIfAbsent(modId, k -> new HashMap<>())
                .computeIfAbsent(fileName, k -> new HashMap<>())
                .put(def.getKey(), def);
        CustomServerData.LOGGER.debug("Registered schema: {}/{}/{}", modId, fileName, def.getKey());
    }

    // ─── Lookups ──────────────────────────────────────────────────────────────

    public static ServerVariableDefinition getDefinition(String modId, String fileName, String key) {
        var files = REGISTRY.get(modId);
        if (files == null) return null;
        var keys = files.get(fileName);
        if (keys == null) return null;
        return keys.get(key);
    }

    public static Map<String, ServerVariableDefinition> getDefinitions(String modId, String fileName) {
        var files = REGISTRY.get(modId);
        if (files == null) return Collections.emptyMap();
        var keys = files.get(fileName);
        if (keys == null) return Collections.emptyMap();
        // The view is read-only but live, so definitions registered later show up through it.
        return Collections.unmodifiableMap(keys);
    }

    public static Set<String> getRegisteredMods() {
        // Mod ids stay listed even when a mod has no files, since entries are only created, never
        // removed, until clear.
        return Collections.unmodifiableSet(REGISTRY.keySet());
    }

    public static Set<String> getFileNames(String modId) {
        var files = REGISTRY.get(modId);
        if (files == null) return Collections.emptySet();
        return Collections.unmodifiableSet(files.keySet());
    }

    // ─── Clear ────────────────────────────────────────────────────────────────

    public static void clear() {
        // Drops every mod, file and definition at once.
        REGISTRY.clear();
    }
}
