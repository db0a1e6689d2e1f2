/*
 * Kinds of value a stored variable or list element may hold.
 */
package fr.torrovio.schema;

public enum ServerDataType {
    INT,
    STRING,
    BOOLEAN,
    CUSTOM,
    LIST
}
