/*
 * Keeps one lazily created, process-wide map from string keys to Texture objects, through which
 * sprites share a texture per identifier. Lookups and additions reject null or empty keys. Adding
 * under an existing key replaces the entry without deleting the old texture. releaseInstance
 * deletes every stored texture's GL object and drops the singleton, so the next getInstance starts
 * with an empty map.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class TextureManager {
    private final static String LOG_TAG = "OffersTextureManager";
    private final static boolean ENABLE_TEXTUREMANAGER_LOG = false;

    private HashMap<String, Texture> textures;

    // Singleton
    private static TextureManager ourInstance = null;
    public static TextureManager getInstance() {
        if (ourInstance == null) {
            ourInstance = new TextureManager();
        }

        return ourInstance;
    }

    public static void releaseInstance() {
        if (null != ourInstance) {
            ourInstance.shutdown();
            ourInstance = null;
        }
    }

    private TextureManager() {
        this.textures = new HashMap<String, Texture>(2);
    }

    /**
     * Returns null for an unknown key, which callers treat as a cache miss.
     */
    public Texture textureForKey(String key) {
        if (key == null || key.length() == 0) throw new IllegalArgumentException("Trying to retrieve texture from texture manager with invalid key");

        return this.textures.get(key);
    }

    public void addTextureForKey(Texture texture, String key) {
        if (texture == null) throw new IllegalArgumentException("Trying to add invalid texture to texture manager");
        if (key == null || key.length() == 0) throw new IllegalArgumentException("Trying to add texture with invalid key");

        this.textures.put(key, texture);
    }

    /**
     * Removes only the map entry; the texture's GL object is not deleted here.
     */
    public void removeTextureForKey(String key) {
        if (key == null || key.length() == 0) throw new IllegalArgumentException("Trying to add texture with invalid key");

        this.textures.remove(key);
    }

    public void removeAllTextures() {
        doRemoveAllTextures();
    }

    public void parseProperties(HashMap<String, String> properties) {
        // not currently used
        return;
    }

    public void shutdown() {
        OffersLog.d(LOG_TAG, "TextureManager shutdown", ENABLE_TEXTUREMANAGER_LOG);

        // Wipe out and delete all textures
        this.removeAllTextures();

        this.textures = null;
    }

    /**
     * Deletes each texture's GL name before clearing the map, so this needs the GL context
     * current.
     */
    private void doRemoveAllTextures() {
        for (Texture theTexture : this.textures.values()) {
            theTexture.shutdown();
        }
        this.textures.clear();
    }

}
