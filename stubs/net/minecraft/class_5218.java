// Stand-in for the Minecraft server, for builds and tests only; not shipped with the mod.
package net.minecraft;

/**
 * A folder of a world's save, relative to the world's folder.
 */
public final class class_5218 {

    /** The world's root folder. */
    public static final class_5218 field_24188 = new class_5218(".");

    private final String relativePath;

    private class_5218(String relativePath) {
        this.relativePath = relativePath;
    }

    public String getRelativePath() {
        return relativePath;
    }
}
