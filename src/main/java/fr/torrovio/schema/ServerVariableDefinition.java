/*
 * Describes one stored variable: its key, type, default value, numeric limits, null rule and, for
 * CUSTOM and LIST, the factories and element type needed to rebuild values from JSON. A Builder
 * collects the settings and rejects incomplete CUSTOM and LIST setups at build time.
 * ServerDataStore calls validate before caching a value and reads the type, factories and default
 * when loading, serializing and answering getters. Fields are final once built.
 */
package fr.torrovio.schema;

import fr.torrovio.api.IJsonSerializable;

import java.util.List;
import java.util.function.Supplier;

public class ServerVariableDefinition {

    private final String key;
    private final ServerDataType type;
    /**
     * Used by the store both as the getter fallback and as the value cached when a file lacks this
     * key or fails to convert.
     */
    private final Object defaultValue;
    /**
     * min and max bound only INT values, compared as doubles; null means no bound on that side.
     */
    private final Number min;
    private final Number max;
    /**
     * One flag governs null for the whole value and for each list element alike.
     */
    private final boolean nullable;
    /**
     * Called to create a fresh object that the store then fills through fromJson on load; build
     * requires it for CUSTOM.
     */
    private final Supplier<? extends IJsonSerializable> customFactory;
    /**
     * Only read for LIST definitions, both in element validation and in element conversion.
     */
    private final ServerDataType elementType;
    private final Supplier<? extends IJsonSerializable> elementFactory;

    private ServerVariableDefinition(Builder builder) {
        this.key = builder.key;
        this.type = builder.type;
        this.defaultValue = builder.defaultValue;
        this.min = builder.min;
        this.max = builder.max;
        this.nullable = builder.nullable;
        this.customFactory = builder.customFactory;
        this.elementType = builder.elementType;
        this.elementFactory = builder.elementFactory;
    }

    public String getKey() { return key; }
    public ServerDataType getType() { return type; }
    public Object getDefaultValue() { return defaultValue; }
    public Number getMin() { return min; }
    public Number getMax() { return max; }
    public boolean isNullable() { return nullable; }
    public Supplier<? extends IJsonSerializable> getCustomFactory() { return customFactory; }
    public ServerDataType getElementType() { return elementType; }
    public Supplier<? extends IJsonSerializable> getElementFactory() { return elementFactory; }

    /**
     * Null passes only when nullable; otherwise the check depends on type, e.g. INT with min 1 and
     * max 10 rejects 0 and 11 but accepts 5 and also 5.5, since the comparison uses doubleValue
     * and never checks for a whole number.
     */
    public boolean validate(Object value) {
        if (value == null) return nullable;

        return switch (type) {
            case INT -> {
                if (!(value instanceof Number num)) yield false;
                if (min != null && num.doubleValue() < min.doubleValue()) yield false;
                if (max != null && num.doubleValue() > max.doubleValue()) yield false;
                yield true;
            }
            case STRING -> value instanceof String;
            case BOOLEAN -> value instanceof Boolean;
            case CUSTOM -> value instanceof IJsonSerializable;
            case LIST -> {
                if (!(value instanceof List<?> list)) yield false;
                for (Object elem : list) {
                    // One bad element rejects the whole list, while an empty list always passes.
                    if (!validateElement(elem)) yield false;
                }
                yield true;
            }
        };
    }

    /**
     * Element checks are by type only: INT elements ignore min and max, and a LIST element type
     * never matches, so nested lists are always rejected.
     */
    private boolean validateElement(Object elem) {
        if (elem == null) return nullable;
        return switch (elementType) {
            case INT -> elem instanceof Number;
            case STRING -> elem instanceof String;
            case BOOLEAN -> elem instanceof Boolean;
            case CUSTOM -> elem instanceof IJsonSerializable;
            case LIST -> false;
        };
    }

    public static Builder builder(String key) {
        return new Builder(key);
    }

    // ─── Builder ──────────────────────────────────────────────────────────────

    public static class Builder {

        private final String key;
        /**
         * STRING is the type used when type() is never called.
         */
        private ServerDataType type = ServerDataType.STRING;
        private Object defaultValue;
        private Number min;
        private Number max;
        private boolean nullable = false;
        private Supplier<? extends IJsonSerializable> customFactory;
        private ServerDataType elementType;
        private Supplier<? extends IJsonSerializable> elementFactory;

        private Builder(String key) {
            this.key = key;
        }

        public Builder type(ServerDataType type) { this.type = type; return this; }
        public Builder defaultValue(Object defaultValue) { this.defaultValue = defaultValue; return this; }
        public Builder min(Number min) { this.min = min; return this; }
        public Builder max(Number max) { this.max = max; return this; }
        public Builder nullable(boolean nullable) { this.nullable = nullable; return this; }
        public Builder customFactory(Supplier<? extends IJsonSerializable> factory) { this.customFactory = factory; return this; }
        public Builder elementType(ServerDataType elementType) { this.elementType = elementType; return this; }
        public Builder elementFactory(Supplier<? extends IJsonSerializable> factory) { this.elementFactory = factory; return this; }

        /**
         * Only checks that CUSTOM has a factory and LIST has an element type, plus an element
         * factory for CUSTOM elements; the default value is not checked against the type.
         */
        public ServerVariableDefinition build() {
            if (type == ServerDataType.CUSTOM && customFactory == null) {
                throw new IllegalStateException("VariableDefinition of type CUSTOM requires a customFactory for key: " + key);
            }
            if (type == ServerDataType.LIST) {
                if (elementType == null) {
                    throw new IllegalStateException("VariableDefinition of type LIST requires an elementType for key: " + key);
                }
                if (elementType == ServerDataType.CUSTOM && elementFactory == null) {
                    throw new IllegalStateException("LIST with CUSTOM elements requires an elementFactory for key: " + key);
                }
            }
            return new ServerVariableDefinition(this);
        }
    }
}
