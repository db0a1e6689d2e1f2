// Stand-in for Fabric Loader and the Minecraft dedicated server, for builds and tests only; not
// shipped with the mod.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

/**
 * Loads the mods whose fabric.mod.json is on the classpath, runs a server on the world folder
 * given as the only argument, and stops it on a line "stop" or the end of standard input.
 */
public final class StandInDedicatedServer {

    private StandInDedicatedServer() {}

    public static void main(String[] args) throws Exception {
        ClassLoader loader = StandInDedicatedServer.class.getClassLoader();
        Enumeration<URL> modFiles = loader.getResources("fabric.mod.json");
        while (modFiles.hasMoreElements()) {
            URL modFile = modFiles.nextElement();
            JsonObject mod;
            try (Reader reader = new InputStreamReader(modFile.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has("main")) continue;
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                Class<?> type = Class.forName(entrypoint.getAsString(), true, loader);
                ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
            }
        }

        MinecraftServer server = new MinecraftServer(Path.of(args[0]));
        server.start();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null && !line.trim().equals("stop")) {
            // Every other command is ignored.
        }
        server.stop();
    }
}
