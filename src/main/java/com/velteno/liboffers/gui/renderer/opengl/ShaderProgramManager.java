/*
 * Keeps shader programs under string keys in a process-wide singleton. Programs are registered
 * with addProgramForKey and fetched with programForKey. removeAllPrograms shuts each one down and
 * empties the map; releaseInstance does the same, then drops the instance so the next getInstance
 * builds a fresh one.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

public class ShaderProgramManager {
    private static final String LOG_TAG = "OffersShaderProgramManager";
    private static final boolean ENABLE_SHADERPROGRAMMANAGER_LOG = false;

    private static ShaderProgramManager ourInstance = new ShaderProgramManager();

    public static ShaderProgramManager getInstance() {
        // Builds a new instance after releaseInstance has cleared the old one.
        if(ourInstance == null){
            ourInstance = new ShaderProgramManager();
        }
        return ourInstance;
    }
    
    public static void releaseInstance() {
        if(ourInstance != null) {
        	ourInstance.shutdown();
        	ourInstance = null;
        }
    }

    private HashMap<String, ShaderProgram> programs = new HashMap<String, ShaderProgram>(2);

    private ShaderProgramManager() {
    }

    public ShaderProgram programForKey(String key) {
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to retrieve program with invalid key from shader program manager");
        }
        // Returns null for a key that was never added or has since been cleared.
        return programs.get(key);
    }

    public void addProgramForKey(ShaderProgram program, String key) {
        if (program == null) {
            throw new IllegalArgumentException("Trying to add invalid program to shader program manager");
        }
        if (key == null || key.length() == 0) {
            throw new IllegalArgumentException("Trying to add program with invalid key from shader program manager");
        }
        // A duplicate key replaces the earlier program in the map without shutting that one down.
        programs.put(key, program);
    }

    public void removeAllPrograms() {
        this.doRemoveAllPrograms();
    }

    void shutdown() {
        OffersLog.d(LOG_TAG, "ShaderProgramManager shutdown", ENABLE_SHADERPROGRAMMANAGER_LOG);
        removeAllPrograms();
        // The map is dropped, so this instance cannot be used again; releaseInstance discards it
        // right after.
        programs = null;
    }

    private void doRemoveAllPrograms() {
        // Each program deletes its GL shaders and program before the map is emptied.
        for (ShaderProgram program : programs.values()) {
            program.shutdown();
        }
        programs.clear();
    }
}
