package fr.torrovio.store;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.torrovio.CustomServerData;
import fr.torrovio.api.IJsonSerializable;
import fr.torrovio.schema.ServerDataType;
import fr.torrovio.schema.ServerSchemaManager;
import fr.torrovio.schema.ServerVariableDefinition;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The store as the host runs it: the mod's entrypoint registers its listeners once, and each test
 * starts and stops a server on its own world folder.
 */
class ServerDataStoreTest {

    /**
     * The store keeps this mod's values in customserverdata/test-mod/data.json under the world
     * folder, the path that dataFile rebuilds.
     */
    private static final String MOD = "test-mod";
    private static final String FILE = "data";

    /**
     * JUnit gives each test a fresh empty folder, so no file carries over from an earlier test.
     */
    @TempDir
    Path world;

    /**
     * Runs once per class: each Event appends listeners to a list, so initializing before every
     * test would register the listeners again and fire them more than once per start.
     */
    @BeforeAll
    static void loadMod() {
        new CustomServerData().onInitialize();
    }

    /**
     * The store and the schema registry are both static, so both are reset after each test;
     * gettersFallBackFromCacheToDefaultToZero, which starts no server, would otherwise read values
     * cached by an earlier test.
     */
    @AfterEach
    void reset() {
        ServerDataStore.shutdown();
        ServerSchemaManager.clear();
    }

    /** A CUSTOM value of the test's own. */
    static final class Point implements IJsonSerializable {
        int x;
        int y;

        /**
         * The no-argument constructor is what Point::new supplies as the customFactory in
         * valuesSurviveStopAndNextStart.
         */
        Point() {}

        Point(int x, int y) { this.x = x; this.y = y; }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            json.addProperty("x", x);
            json.addProperty("y", y);
            return json;
        }

        @Override
        public void fromJson(JsonObject json) {
            // Gson's get returns null for a missing key, so an object without x or y makes this
            // throw.
            x = json.get("x").getAsInt();
            y = json.get("y").getAsInt();
        }
    }

    private MinecraftServer start() {
        MinecraftServer server = new MinecraftServer(world);
        server.start();
        return server;
    }

    private Path dataFile() {
        return world.resolve("customserverdata").resolve(MOD).resolve(FILE + ".json");
    }

    /**
     * Files.readString throws if the store has not written the file yet, and getAsJsonObject
     * throws if the root is not an object.
     */
    private JsonObject readFile() throws IOException {
        return JsonParser.parseString(Files.readString(dataFile())).getAsJsonObject();
    }

    /**
     * Creates the folders first, because tests write a file before any server has started.
     */
    private void writeFile(String json) throws IOException {
        Files.createDirectories(dataFile().getParent());
        Files.writeString(dataFile(), json);
    }

    private static void register(String key, ServerDataType type, Object defaultValue) {
        ServerSchemaManager.register(MOD, FILE, ServerVariableDefinition.builder(key)
                .type(type).defaultValue(defaultValue).build());
    }

    private static void registerIntList(String key) {
        ServerSchemaManager.register(MOD, FILE, ServerVariableDefinition.builder(key)
                .type(ServerDataType.LIST).elementType(ServerDataType.INT).build());
    }

    // ─── Jobs ─────────────────────────────────────────────────────────────────

    @Test
    void serverStartWritesDefaultsAndLeavesOutNullDefaults() throws IOException {
        register("count", ServerDataType.INT, 5);
        register("note", ServerDataType.STRING, null);
        // Starting writes the file: count gets its default 5, while note, whose default is null,
        // is left out rather than written as JSON null.
        start();

        JsonObject file = readFile();
        assertEquals(5, file.get("count").getAsInt());
        assertFalse(file.has("note"));
    }

    @Test
    void valuesSurviveStopAndNextStart() throws IOException {
        register("int", ServerDataType.INT, null);
        register("string", ServerDataType.STRING, null);
        register("bool", ServerDataType.BOOLEAN, null);
        registerIntList("list");
        ServerSchemaManager.register(MOD, FILE, ServerVariableDefinition.builder("point")
                .type(ServerDataType.CUSTOM).customFactory(Point::new).build());
        MinecraftServer server = start();
        ServerDataStore.setData(MOD, FILE, "int", 42);
        ServerDataStore.setData(MOD, FILE, "string", "hello");
        ServerDataStore.setData(MOD, FILE, "bool", true);
        ServerDataStore.setData(MOD, FILE, "list", List.of(1, 2, 3));
        ServerDataStore.setData(MOD, FILE, "point", new Point(4, -2));
        server.stop();

        assertEquals(42, readFile().get("int").getAsInt());
        start();
        assertEquals(42, ServerDataStore.getInt(MOD, FILE, "int"));
        assertEquals("hello", ServerDataStore.getString(MOD, FILE, "string"));
        assertTrue(ServerDataStore.getBoolean(MOD, FILE, "bool"));
        assertEquals(List.of(1, 2, 3), ServerDataStore.getList(MOD, FILE, "list"));
        Point point = ServerDataStore.getCustom(MOD, FILE, "point");
        assertEquals(4, point.x);
        assertEquals(-2, point.y);
    }

    @Test
    void setDataCachesAndWritesTheFileAtOnce() throws IOException {
        register("count", ServerDataType.INT, 0);
        start();
        ServerDataStore.setData(MOD, FILE, "count", 7);

        assertEquals(7, ServerDataStore.getInt(MOD, FILE, "count"));
        assertEquals(7, readFile().get("count").getAsInt());
    }

    @Test
    void gettersFallBackFromCacheToDefaultToZero() {
        register("int", ServerDataType.INT, 3);
        register("string", ServerDataType.STRING, "def");
        register("bool", ServerDataType.BOOLEAN, true);
        ServerSchemaManager.register(MOD, FILE, ServerVariableDefinition.builder("list")
                .type(ServerDataType.LIST).elementType(ServerDataType.INT).defaultValue(List.of(1, 2)).build());

        assertEquals(3, ServerDataStore.getInt(MOD, FILE, "int"));
        assertEquals("def", ServerDataStore.getString(MOD, FILE, "string"));
        assertTrue(ServerDataStore.getBoolean(MOD, FILE, "bool"));
        assertEquals(0, ServerDataStore.getInt(MOD, FILE, "absent"));
        assertEquals("", ServerDataStore.getString(MOD, FILE, "absent"));
        assertFalse(ServerDataStore.getBoolean(MOD, FILE, "absent"));
        assertNull(ServerDataStore.getCustom(MOD, FILE, "absent"));
        assertEquals(List.of(), ServerDataStore.getList(MOD, FILE, "absent"));

        ServerDataStore.setData(MOD, FILE, "int", 8);
        ServerDataStore.setData(MOD, FILE, "string", "set");
        ServerDataStore.setData(MOD, FILE, "bool", false);
        assertEquals(8, ServerDataStore.getInt(MOD, FILE, "int"));
        assertEquals("set", ServerDataStore.getString(MOD, FILE, "string"));
        assertFalse(ServerDataStore.getBoolean(MOD, FILE, "bool"));

        // getList hands out a new list on each call: adding 9 to the default list or 6 to the set
        // one leaves later reads at [1, 2] and [5].
        List<Integer> first = ServerDataStore.getList(MOD, FILE, "list");
        first.add(9);
        assertEquals(List.of(1, 2), ServerDataStore.getList(MOD, FILE, "list"));
        ServerDataStore.setData(MOD, FILE, "list", List.of(5));
        List<Integer> cached = ServerDataStore.getList(MOD, FILE, "list");
        cached.add(6);
        assertEquals(List.of(5), ServerDataStore.getList(MOD, FILE, "list"));
    }

    // ─── Rules ────────────────────────────────────────────────────────────────

    @Test
    void setDataRefusesUnknownKeysAndInvalidValues() throws IOException {
        ServerSchemaManager.register(MOD, FILE, ServerVariableDefinition.builder("count")
                .type(ServerDataType.INT).defaultValue(1).min(0).max(10).build());
        start();
        // Keeps the file's exact text so the three refused calls below can be shown to write
        // nothing.
        String before = Files.readString(dataFile());

        // An unknown key, 11 above max 10, and the string "5" for an INT are each dropped without
        // an exception; count keeps its default 1.
        ServerDataStore.setData(MOD, FILE, "unknown", 5);
        ServerDataStore.setData(MOD, FILE, "count", 11);
        ServerDataStore.setData(MOD, FILE, "count", "5");

        assertEquals(1, ServerDataStore.getInt(MOD, FILE, "count"));
        assertEquals(before, Files.readString(dataFile()));
        assertFalse(readFile().has("unknown"));
    }

    @Test
    void setDataRemovesNullOnNullableKeysAndCopiesLists() throws IOException {
        ServerSchemaManager.register(MOD, FILE, ServerVariableDefinition.builder("note")
                .defaultValue("text").nullable(true).build());
        registerIntList("list");
        start();

        // Setting null on a nullable key removes it from the file, and the getter then falls back
        // to the default "text".
        ServerDataStore.setData(MOD, FILE, "note", null);
        assertFalse(readFile().has("note"));
        assertEquals("text", ServerDataStore.getString(MOD, FILE, "note"));

        // The caller's list is copied on set: adding 3 afterwards changes neither the cached value
        // nor the two entries in the file.
        List<Integer> mine = new ArrayList<>(List.of(1, 2));
        ServerDataStore.setData(MOD, FILE, "list", mine);
        mine.add(3);
        assertEquals(List.of(1, 2), ServerDataStore.getList(MOD, FILE, "list"));
        assertEquals(2, readFile().getAsJsonArray("list").size());
    }

    @Test
    void loadingConvertsValuesAndDropsWhatFails() throws IOException {
        register("decimal", ServerDataType.INT, null);
        register("text", ServerDataType.INT, null);
        register("bad", ServerDataType.INT, 4);
        register("missing", ServerDataType.INT, 9);
        registerIntList("list");
        // Traced through the asserts: 12.7 is cut to 12 rather than rounded to 13, the string "12"
        // is parsed, "abc" fails so bad keeps default 4, missing gets 9, and the list drops only
        // "x" to give [1, 3].
        writeFile("{\"decimal\": 12.7, \"text\": \"12\", \"bad\": \"abc\", \"list\": [1, \"x\", 3], \"stray\": 1}");
        MinecraftServer server = start();

        assertEquals(12, ServerDataStore.getInt(MOD, FILE, "decimal"));
        assertEquals(12, ServerDataStore.getInt(MOD, FILE, "text"));
        assertEquals(4, ServerDataStore.getInt(MOD, FILE, "bad"));
        assertEquals(9, ServerDataStore.getInt(MOD, FILE, "missing"));
        assertEquals(List.of(1, 3), ServerDataStore.getList(MOD, FILE, "list"));
        // After stop the file holds only defined keys: stray, which has no definition, is gone,
        // and missing has been written with its default 9.
        server.stop();
        assertFalse(readFile().has("stray"));
        assertEquals(9, readFile().get("missing").getAsInt());
    }

    @Test
    void aFileWhoseRootIsNotAnObjectLeavesTheDefaults() throws IOException {
        register("count", ServerDataType.INT, 6);
        // The 2 set before the start does not survive: the root is an array, nothing is loaded,
        // and count reads its default 6.
        ServerDataStore.setData(MOD, FILE, "count", 2);
        writeFile("[1, 2]");
        start();

        assertEquals(6, ServerDataStore.getInt(MOD, FILE, "count"));
    }

    @Test
    void withoutARunningServerValuesStayInMemory() throws IOException {
        register("count", ServerDataType.INT, 0);
        // With no server started, setData only updates memory and creates no file.
        ServerDataStore.setData(MOD, FILE, "count", 3);
        assertEquals(3, ServerDataStore.getInt(MOD, FILE, "count"));
        assertFalse(Files.exists(dataFile()));

        // The file written across this start and stop holds the default 0, not the 3 set earlier,
        // and once stopped a set to 5 reaches the cache but not the file, which still reads 0.
        start().stop();
        ServerDataStore.setData(MOD, FILE, "count", 5);
        assertEquals(5, ServerDataStore.getInt(MOD, FILE, "count"));
        assertEquals(0, readFile().get("count").getAsInt());
    }
}
