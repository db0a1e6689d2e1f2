/*
 * Client-side entry point; its initializer currently registers nothing on the client.
 */
package fr.torrovio;

import net.fabricmc.api.ClientModInitializer;

public class CustomServerDataClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
    }
}
