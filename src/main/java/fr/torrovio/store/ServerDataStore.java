/*
 * Holds each mod's data values in memory and mirrors them in JSON files under the world directory.
 * init stores the directory, clears the cache and loads every file the schema registry lists,
 * writing defaults for files that are absent; setData validates a value against its registered
 * definition, caches it and rewrites that whole file; shutdown saves everything, then clears the
 * cache and directory. The typed getters read only the cache and fall back to the definition's
 * default. Loading and saving walk ServerSchemaManager's registry rather than the cache, so
 * schemas registered after init are neither loaded nor saved by it.
 */
package fr.torrovio.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import fr.torrovio.CustomServerData;
import fr.torrovio.api.IJsonSerializable;
import fr.torrovio.schema.ServerDataType;
import fr.torrovio.schema.ServerSchemaManager;
import fr.torrovio.schema.ServerVariableDefinition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class ServerDataStore {

    /**
     * Pretty printing only indents the saved files; it does not change what is parsed back.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // modId -> fileName -> key -> typed value
    private static final ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<String, Object>>> CACHE
            = new ConcurrentHashMap<>();

    // The world directory — set on init, used to resolve file paths
    private static Path worldDirectory = null;

    private ServerDataStore() {}

    // ─── Init & Save ──────────────────────────────────────────────────────────

    public static void init(Path worldDir) {
        // The directory is set before loading because loadFile writes missing files through
        // saveFile, which does nothing while it is null; the clear then drops values cached by
        // setData calls made before init, which were never written.
        worldDirectory = worldDir;
        CACHE.clear();
        loadAll();
        CustomServerData.LOGGER.info("ServerDataStore initialized — world dir: {}", worldDir);
    }

    /**
     * A file is rewritten only if its mod and file name are registered, and saveFile still skips
     * files with nothing cached.
     */
    public static void saveAll() {
        for (String modId : ServerSchemaManager.getRegisteredMods()) {
            for (String fileName : ServerSchemaManager.getFileNames(modId)) {
                saveFile(modId, fileName);
            }
        }
        CustomServerData.LOGGER.debug("ServerDataStore saved all data");
    }

    public static void shutdown() {
        // Saving must come before the clear since saveFile serializes from the cache; after the
        // directory reset, setData still caches values but only logs a warning instead of writing.
        saveAll();
        CACHE.clear();
        worldDirectory = null;
        CustomServerData.LOGGER.info("ServerDataStore shut down");
    }

    // ─── Access ───────────────────────────────────────────────────────────────

    public static int getInt(String modId, String fileName, String key) {
        // Lookup order is cached value, then the definition's default, then 0; a cached Double
        // such as 2.7 comes back as 2 through intValue.
        Object val = getRaw(modId, fileName, key);
        if (val instanceof Number num) return num.intValue();
        var def = ServerSchemaManager.getDefinition(modId, fileName, key);
        if (def != null && def.getDefaultValue() instanceof Number num) return num.intValue();
        return 0;
    }

    public static String getString(String modId, String fileName, String key) {
        // Same order as getInt, ending at an empty string; a cached value of another type is
        // ignored in favor of the default.
        Object val = getRaw(modId, fileName, key);
        if (val instanceof String s) return s;
        var def = ServerSchemaManager.getDefinition(modId, fileName, key);
        if (def != null && def.getDefaultValue() instanceof String s) return s;
        return "";
    }

    public static boolean getBoolean(String modId, String fileName, String key) {
        // Same fallback order as getInt, ending at false.
        Object val = getRaw(modId, fileName, key);
        if (val instanceof Boolean b) return b;
        var def = ServerSchemaManager.getDefinition(modId, fileName, key);
        if (def != null && def.getDefaultValue() instanceof Boolean b) return b;
        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T extends IJsonSerializable> T getCustom(String modId, String fileName, String key) {
        // No default fallback here: a missing value gives null, and the cast to T is unchecked, so
        // a wrong T surfaces only as a ClassCastException at the caller.
        Object val = getRaw(modId, fileName, key);
        if (val instanceof IJsonSerializable) return (T) val;
        return null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(String modId, String fileName, String key) {
        Object val = getRaw(modId, fileName, key);
        // Returns a fresh ArrayList on each call, so callers may change it without touching the
        // cache or the default; element types are not checked against T.
        if (val instanceof List<?> list) return new ArrayList<>((List<T>) list);
        var def = ServerSchemaManager.getDefinition(modId, fileName, key);
        if (def != null && def.getDefaultValue() instanceof List<?> list) return new ArrayList<>((List<T>) list);
        return new ArrayList<>();
    }

    // ─── Set ──────────────────────────────────────────────────────────────────

    public static void setData(String modId, String fileName, String key, Object value) {
        // A value is kept only if a definition exists for this exact mod, file and key and it
        // passes validate; otherwise it is dropped with a warning and nothing is written.
        var def = ServerSchemaManager.getDefinition(modId, fileName, key);
        if (def == null) {
            CustomServerData.LOGGER.warn("No schema registered for {}/{}/{} — value not stored", modId, fileName, key);
            return;
        }
        if (!def.validate(value)) {
            CustomServerData.LOGGER.warn("Validation failed for {}/{}/{} with value: {}", modId, fileName, key, value);
            return;
        }
        // Copy lists to avoid mutation of caller's list
        Object stored = (value instanceof List<?> list) ? new ArrayList<>(list) : value;
        ConcurrentHashMap<String, Object> fileCache = CACHE
                .computeIfAbsent(modId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(fileName, k -> new ConcurrentHashMap<>());
        // ConcurrentHashMap cannot hold null: a null value clears the key
        if (stored == null) {
            fileCache.remove(key);
        } else {
            fileCache.put(key, stored);
        }

        // Each accepted set rewrites the whole file on the calling thread.
        saveFile(modId, fileName);
    }

    // ─── Internal helpers ─────────────────────────────────────────────────────

    private static Object getRaw(String modId, String fileName, String key) {
        // Returns null for a missing mod, file or key alike.
        var files = CACHE.get(modId);
        if (files == null) return null;
        var keys = files.get(fileName);
        if (keys == null) return null;
        return keys.get(key);
    }

    private static Path resolvePath(String modId, String fileName) {
        // For mod "mymod" and file "settings" this yields
        // <world>/customserverdata/mymod/settings.json; it needs worldDirectory set, since resolve
        // is called on it directly.
        return worldDirectory.resolve("customserverdata").resolve(modId).resolve(fileName + ".json");
    }

    private static void loadAll() {
        for (String modId : ServerSchemaManager.getRegisteredMods()) {
            for (String fileName : ServerSchemaManager.getFileNames(modId)) {
                loadFile(modId, fileName);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void loadFile(String modId, String fileName) {
        Path path = resolvePath(modId, fileName);

        // With no file yet, only non-null defaults are cached and the file is then written holding
        // exactly those; if every default is null, no per-file map is created and saveFile writes
        // nothing.
        if (!Files.exists(path)) {
            // Initialize cache with defaults
            Map<String, ServerVariableDefinition> defs = ServerSchemaManager.getDefinitions(modId, fileName);
            for (var entry : defs.entrySet()) {
                Object defaultValue = entry.getValue().getDefaultValue();
                if (defaultValue != null) {
                    CACHE
                            .computeIfAbsent(modId, k -> new ConcurrentHashMap<>())
                            .computeIfAbsent(fileName, k -> new ConcurrentHashMap<>())
                            .put(entry.getKey(), defaultValue);
                }
            }
            saveFile(modId, fileName);
            return;
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // getAsJsonObject throws if the root is not a JSON object; that and any read error go
            // to the catch below.
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            Map<String, ServerVariableDefinition> defs = ServerSchemaManager.getDefinitions(modId, fileName);

            for (var entry : root.entrySet()) {
                String key = entry.getKey();
                JsonElement elem = entry.getValue();
                // Keys in the file but not in the schema are not cached, so the next save of this
                // file leaves them out.
                ServerVariableDefinition def = defs.get(key);
                if (def == null) {
                    CustomServerData.LOGGER.warn("Unknown key {}/{}/{} in file — skipping", modId, fileName, key);
                    continue;
                }
                Object value = deserialize(elem, def);
                // Null here means conversion failed and the definition has no default, so the key
                // stays absent.
                if (value != null) {
                    CACHE
                            .computeIfAbsent(modId, k -> new ConcurrentHashMap<>())
                            .computeIfAbsent(fileName, k -> new ConcurrentHashMap<>())
                            .put(key, value);
                }
            }

            // Fill missing keys with defaults
            for (var defEntry : defs.entrySet()) {
                // Runs after the file entries so saved values win over defaults, e.g. a file
                // holding only "count": 3 with defaults count=0 and name="x" caches count=3 and
                // name="x".
                ConcurrentHashMap<String, Object> fileCache = CACHE
                        .computeIfAbsent(modId, k -> new ConcurrentHashMap<>())
                        .computeIfAbsent(fileName, k -> new ConcurrentHashMap<>());
                if (!fileCache.containsKey(defEntry.getKey()) && defEntry.getValue().getDefaultValue() != null) {
                    fileCache.put(defEntry.getKey(), defEntry.getValue().getDefaultValue());
                }
            }

            CustomServerData.LOGGER.debug("Loaded data file: {}", path);
        } catch (Exception e) {
            // An exception ends loading of this file only: entries cached before it stay, defaults
            // are not filled in, and other files still load.
            CustomServerData.LOGGER.error("Failed to load data file: {}", path, e);
        }
    }

    /**
     * Turns a JSON element into the Java type setData would accept: Integer, String, Boolean, a
     * factory-built object or an ArrayList; on any failure, such as "abc" for an INT key, the
     * definition's default is returned instead.
     */
    private static Object deserialize(JsonElement elem, ServerVariableDefinition def) {
        try {
            return switch (def.getType()) {
                case INT -> elem.getAsInt();
                case STRING -> elem.getAsString();
                case BOOLEAN -> elem.getAsBoolean();
                case CUSTOM -> {
                    IJsonSerializable obj = def.getCustomFactory().get();
                    obj.fromJson(elem.getAsJsonObject());
                    yield obj;
                }
                case LIST -> {
                    JsonArray arr = elem.getAsJsonArray();
                    List<Object> list = new ArrayList<>(arr.size());
                    for (JsonElement e : arr) {
                        // Elements that fail to convert are dropped rather than failing the list,
                        // e.g. [1, "x", 3] with INT elements loads as [1, 3].
                        Object element = deserializeElement(e, def.getElementType(), def.getElementFactory());
                        if (element != null) list.add(element);
                    }
                    yield list;
                }
            };
        } catch (Exception e) {
            CustomServerData.LOGGER.warn("Failed to deserialize key '{}': {}", def.getKey(), e.getMessage());
            return def.getDefaultValue();
        }
    }

    private static Object deserializeElement(
            JsonElement elem,
            ServerDataType elementType,
            Supplier<? extends IJsonSerializable> factory) {
        // Returns null on failure so the caller can drop just that element; LIST elements always
        // take this path.
        try {
            return switch (elementType) {
                case INT -> elem.getAsInt();
                case STRING -> elem.getAsString();
                case BOOLEAN -> elem.getAsBoolean();
                case CUSTOM -> {
                    IJsonSerializable obj = factory.get();
                    obj.fromJson(elem.getAsJsonObject());
                    yield obj;
                }
                case LIST -> throw new UnsupportedOperationException("Nested lists are not supported");
            };
        } catch (Exception e) {
            CustomServerData.LOGGER.warn("Failed to deserialize list element: {}", e.getMessage());
            return null;
        }
    }

    private static void saveFile(String modId, String fileName) {
        // Before init or after shutdown there is no directory, so the cached value stays in memory
        // but is not persisted.
        if (worldDirectory == null) {
            CustomServerData.LOGGER.warn("Cannot save {}/{} — world directory not set yet", modId, fileName);
            return;
        }

        Path path = resolvePath(modId, fileName);

        var files = CACHE.get(modId);
        // With nothing cached for this file no write happens, leaving any existing file as it was.
        if (files == null) return;
        var keys = files.get(fileName);
        if (keys == null) return;

        Map<String, ServerVariableDefinition> defs = ServerSchemaManager.getDefinitions(modId, fileName);
        JsonObject root = new JsonObject();

        // Only cached keys that still have a definition are written; a key that fails to serialize
        // is logged and left out while the rest of the file is still saved.
        for (var entry : keys.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            ServerVariableDefinition def = defs.get(key);
            if (def == null) continue;
            try {
                JsonElement serialized = serialize(value, def);
                if (serialized != null) root.add(key, serialized);
            } catch (Exception e) {
                CustomServerData.LOGGER.error("Failed to serialize key {}/{}/{}: {}", modId, fileName, key, e.getMessage(), e);
            }
        }

        try {
            // Creates the mod's folder on its first save.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            CustomServerData.LOGGER.error("Failed to save data file: {}", path, e);
        }
    }

    private static JsonElement serialize(Object value, ServerVariableDefinition def) {
        return switch (def.getType()) {
            // Writes through intValue, so a stored 2.7 is saved as 2 and reloads as Integer 2.
            case INT -> new JsonPrimitive(((Number) value).intValue());
            case STRING -> new JsonPrimitive((String) value);
            case BOOLEAN -> new JsonPrimitive((Boolean) value);
            case CUSTOM -> ((IJsonSerializable) value).toJson();
            case LIST -> {
                JsonArray arr = new JsonArray();
                for (Object elem : (List<?>) value) {
                    // Each element is serialized by the element type; one failing element throws
                    // out of the whole LIST, and saveFile then omits that key.
                    arr.add(serializeElement(elem, def.getElementType()));
                }
                yield arr;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static JsonElement serializeElement(Object value, ServerDataType elementType) {
        return switch (elementType) {
            case INT -> new JsonPrimitive(((Number) value).intValue());
            case STRING -> new JsonPrimitive((String) value);
            case BOOLEAN -> new JsonPrimitive((Boolean) value);
            case CUSTOM -> ((IJsonSerializable) value).toJson();
            case LIST -> throw new UnsupportedOperationException("Nested lists are not supported");
        };
    }
}
