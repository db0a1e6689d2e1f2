/*
 * Tests the schema side of the store: definitions built through ServerVariableDefinition's
 * builder, registered in ServerSchemaManager under a mod name and a file name, then looked up or
 * checked with validate.
 */
package fr.torrovio.schema;

import fr.torrovio.api.IJsonSerializable;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ServerVariableDefinitionTest {

    /**
     * A CUSTOM value whose JSON methods do nothing; validate only needs an instance, and the
     * factories below return this same one.
     */
    private static final IJsonSerializable VALUE = new IJsonSerializable() {
        @Override
        public JsonObject toJson() { return new JsonObject(); }

        @Override
        public void fromJson(JsonObject json) {}
    };

    /**
     * Registrations live in ServerSchemaManager's static state, so without clearing they would
     * carry over into the next test.
     */
    @AfterEach
    void reset() {
        ServerSchemaManager.clear();
    }

    /**
     * Every definition in this class gets the key "key", which is why the second register call
     * below replaces the first instead of adding an entry.
     */
    private static ServerVariableDefinition.Builder of(ServerDataType type) {
        return ServerVariableDefinition.builder("key").type(type);
    }

    @Test
    void definitionsAreRegisteredAndLookedUpByModFileAndKey() {
        ServerVariableDefinition level = of(ServerDataType.INT).defaultValue(1).min(0).max(10).build();
        ServerSchemaManager.register("mod", "file", level);

        assertSame(level, ServerSchemaManager.getDefinition("mod", "file", "key"));
        assertEquals(Map.of("key", level), ServerSchemaManager.getDefinitions("mod", "file"));
        assertEquals(Set.of("mod"), ServerSchemaManager.getRegisteredMods());
        assertEquals(Set.of("file"), ServerSchemaManager.getFileNames("mod"));

        ServerVariableDefinition replacement = of(ServerDataType.STRING).build();
        ServerSchemaManager.register("mod", "file", replacement);
        assertSame(replacement, ServerSchemaManager.getDefinition("mod", "file", "key"));

        // Lookups under a mod or file that was never registered give null or an empty collection,
        // not an exception.
        assertNull(ServerSchemaManager.getDefinition("other", "file", "key"));
        assertNull(ServerSchemaManager.getDefinition("mod", "other", "key"));
        assertTrue(ServerSchemaManager.getDefinitions("mod", "other").isEmpty());
        assertTrue(ServerSchemaManager.getDefinitions("other", "file").isEmpty());
        assertTrue(ServerSchemaManager.getFileNames("other").isEmpty());
    }

    @Test
    void buildRefusesIncompleteCustomAndListDefinitions() {
        // A CUSTOM definition needs a customFactory, a LIST needs an elementType, and a LIST of
        // CUSTOM also needs an elementFactory; only the last builder here is complete.
        assertThrows(IllegalStateException.class, () -> of(ServerDataType.CUSTOM).build());
        assertThrows(IllegalStateException.class, () -> of(ServerDataType.LIST).build());
        assertThrows(IllegalStateException.class,
                () -> of(ServerDataType.LIST).elementType(ServerDataType.CUSTOM).build());
        assertNotNull(of(ServerDataType.LIST).elementType(ServerDataType.CUSTOM).elementFactory(() -> VALUE).build());
    }

    @Test
    void validateChecksNullabilityBoundsAndTypes() {
        ServerVariableDefinition bounded = of(ServerDataType.INT).min(0).max(10).build();
        assertFalse(bounded.validate(null));
        // Null is refused unless nullable(true) was set.
        assertTrue(of(ServerDataType.INT).nullable(true).build().validate(null));
        // Bounds compare the number's value, not whether it is whole: with min 0 and max 10, 9.9
        // passes for an INT while 10.5 and -0.1 fall outside.
        assertFalse(bounded.validate(10.5));
        assertTrue(bounded.validate(9.9));
        assertFalse(bounded.validate(-0.1));
        // A numeric string is refused at validation, even though loading a file turns the string
        // "12" into 12.
        assertFalse(bounded.validate("5"));

        assertTrue(of(ServerDataType.STRING).build().validate("s"));
        assertFalse(of(ServerDataType.STRING).build().validate(1));
        assertFalse(of(ServerDataType.BOOLEAN).build().validate("true"));
        assertTrue(of(ServerDataType.CUSTOM).customFactory(() -> VALUE).build().validate(VALUE));
        assertFalse(of(ServerDataType.CUSTOM).customFactory(() -> VALUE).build().validate("{}"));
    }

    @Test
    void validateChecksListElementsAgainstTheElementType() {
        ServerVariableDefinition ints = of(ServerDataType.LIST).elementType(ServerDataType.INT).build();
        assertTrue(ints.validate(List.of(1, 2)));
        assertTrue(ints.validate(List.of()));
        assertFalse(ints.validate(List.of(1, "2")));
        // A list is checked element by element: an empty list passes, while one wrong-typed or
        // null element refuses the whole list, as does a value that is not a list.
        assertFalse(ints.validate(Arrays.asList(1, null)));
        assertFalse(ints.validate(1));

        // With LIST as the element type, even a list holding a list of ints is refused.
        ServerVariableDefinition nested = of(ServerDataType.LIST).elementType(ServerDataType.LIST).build();
        assertFalse(nested.validate(List.of(List.of(1))));
    }
}
