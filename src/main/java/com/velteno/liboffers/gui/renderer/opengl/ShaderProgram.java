/*
 * Wraps one GLES 2.0 program built from a vertex and a fragment shader source. The constructor
 * compiles both sources and attaches them; a compile failure deletes the program and leaves
 * _program at 0, which link and addAttributeAtIndex check. Callers then bind attribute indices,
 * link, look up uniform locations into _uniforms by UNIFORMS ordinal, and call use before the
 * setUniform methods, which write to those stored locations. cleanUp releases only the shaders,
 * while shutdown releases the shaders and the program.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.IntBuffer;

public class ShaderProgram {
    private static final String LOG_TAG = "OffersShaderProgram";
    private static final boolean ENABLE_SHADER_LOG = false;

    public enum ATTRIBUTES
    {
        ATTRIB_POSITION,
        ATTRIB_COLOR,
        ATTRIB_TEXCOORD,
        NUM_ATTRIBUTES
    };

    public enum UNIFORMS
    {
        UNIFORM_MODELVIEWPROJECTION_MATRIX,
        UNIFORM_MODELVIEW_MATRIX,
        UNIFORM_TEXTURE,
        UNIFORM_ALPHA_MULT,
        NUM_UNIFORMS
    };

    // Uniform locations, indexed by UNIFORMS ordinal
    private int[] _uniforms = new int[UNIFORMS.NUM_UNIFORMS.ordinal()];
    /**
     * GL program id; 0 means none, set by deleteProgram and tested before linking and attribute
     * binding.
     */
    private int _program;
    /**
     * Each shader id sits in a one-element IntBuffer; null means no live shader of that type.
     */
    private IntBuffer _vertShader;
    private IntBuffer _fragShader;

    public ShaderProgram(String vertexShaderSource, String fragmentShaderSource) {
        // Only the IllegalArgumentException for a null or empty source leaves the constructor;
        // compile failures are caught inside initialise.
        initialise(vertexShaderSource, fragmentShaderSource);
    }

    private boolean initialise(String vertexShaderSource, String fragmentShaderSource) throws IllegalArgumentException {
        if (vertexShaderSource == null || vertexShaderSource.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid vertex shader data");
        }
        if (fragmentShaderSource == null || fragmentShaderSource.length() == 0) {
            throw new IllegalArgumentException("Trying to create shader program with invalid fragment shader data");
        }
    
        _program = GLES20.glCreateProgram();
        OffersLog.d(LOG_TAG, "Created shader program with Id: " + _program, ENABLE_SHADER_LOG);

        boolean success;
        try {
            // The IllegalStateException thrown for a null result is caught just below, which logs
            // it and deletes the program instead of letting it propagate.
            _vertShader = this.compileShaderWithSource(GLES20.GL_VERTEX_SHADER, vertexShaderSource);
            if (_vertShader == null) {
                throw new IllegalStateException("Failed to compile vertex shader");
            } else {
                GLES20.glAttachShader(_program, _vertShader.get(0));
            }
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to compile vertex shader");
            this.deleteProgram();
        }

        try {
            _fragShader = this.compileShaderWithSource(GLES20.GL_FRAGMENT_SHADER, fragmentShaderSource);
            if (_fragShader == null) {
                throw new IllegalStateException("Failed to compile fragment shader");
            } else {
                GLES20.glAttachShader(_program, _fragShader.get(0));
            }
        } catch (Throwable e) {
            OffersLog.e(LOG_TAG, "Failed to compile fragment shader");
            this.deleteProgram();
        }
    
        // False when glCreateProgram returned 0 or either compile step deleted the program.
        success = (_program != 0);
    
        return success;
    }

    public void shutdown() {
        OffersLog.d(LOG_TAG, "shutdown", ENABLE_SHADER_LOG);
        this.deleteShaders();
        this.deleteProgram();
    }

    public boolean link() {
        // Returns false without GL calls when _program is 0; otherwise the result is
        // GL_LINK_STATUS. Bindings made with addAttributeAtIndex take effect at this link, so they
        // must come first.
        boolean success = false;
        if (_program != 0) {
            try {
                success = linkProgram(_program);
            } catch (IllegalArgumentException e) {
                OffersLog.e(LOG_TAG, String.format("Failed to link program: %d", _program));
                e.printStackTrace();

                this.deleteShaders();
                this.deleteProgram();
            }
        }
        return success;
    }
    
    public void use()
    {
        // Makes this program current; the setUniform methods act on the current program, so this
        // must run before them.
        GLES20.glUseProgram(_program);
    }

    // Cleanup GL resources
    public void cleanUp() {
        // Detaching first lets deleteShaders free the shader objects at once, while the linked
        // program stays usable because _program is kept.
        OffersLog.d(LOG_TAG, "cleanUp", ENABLE_SHADER_LOG);
        // Detach shaders
        if (_vertShader != null) {
            GLES20.glDetachShader(_program, _vertShader.get(0));
        }
        if (_fragShader != null) {
            GLES20.glDetachShader(_program, _fragShader.get(0));
        }

        this.deleteShaders();
    }

    public void addAttributeAtIndex(int index, String attribute) {
        if(_program != 0) {
            // Skipped once the program is deleted; the binding applies at the next link().
            GLES20.glBindAttribLocation(_program, index, attribute);
        }
    }

    public void addUniformAtIndex(int index, String uniform) {
        // index should be a UNIFORMS ordinal below NUM_UNIFORMS (4 slots). Call this after link(),
        // since locations come from the linked program; a name the program lacks stores -1, which
        // GL ignores when a value is set.
        _uniforms[index] = GLES20.glGetUniformLocation(_program, uniform);
    }

    public void setUniformForModelViewProjectionMatrix(float[] matrix) {
        // Uploads one 4x4 matrix from offset 0 of the array, untransposed.
        GLES20.glUniformMatrix4fv(_uniforms[UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal()], 1, false, matrix, 0);
    }

    public void setUniformForModelViewMatrix(float[] matrix) {
        GLES20.glUniformMatrix4fv(_uniforms[UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal()], 1, false, matrix, 0);
    }

    public void setUniformForTexture(int texture) {
        GLES20.glUniform1i(_uniforms[UNIFORMS.UNIFORM_TEXTURE.ordinal()], texture);
    }

    public void setUniformForAlphaMultiplier(float alphaMult) {
        GLES20.glUniform1f(_uniforms[UNIFORMS.UNIFORM_ALPHA_MULT.ordinal()], alphaMult);
    }

    public int getAttributeLocation(String attribute) {
        // Returns -1 when the name is not an active attribute of the linked program.
        return GLES20.glGetAttribLocation(_program, attribute);
    }

    private void deleteShaders() {
        OffersLog.d(LOG_TAG, "deleteShaders", ENABLE_SHADER_LOG);
        // The id field is nulled after each delete, so repeated cleanUp or shutdown calls delete
        // nothing twice.
        if (_vertShader != null) {
            OffersLog.d(LOG_TAG, "Deleting vertex shader with with Id: " + _vertShader.get(0), ENABLE_SHADER_LOG);
            GLES20.glDeleteShader(_vertShader.get(0));
            _vertShader = null;
        }
        if (_fragShader != null) {
            OffersLog.d(LOG_TAG, "Deleting fragment shader with with Id: " + _fragShader.get(0), ENABLE_SHADER_LOG);
            GLES20.glDeleteShader(_fragShader.get(0));
            _fragShader = null;
        }
    }

    private void deleteProgram() {
        OffersLog.d(LOG_TAG, "deleteProgram", ENABLE_SHADER_LOG);
        // _program is reset to 0 after deletion, so later deletes are skipped and link() reports
        // failure.
        if (_program != 0) {
            OffersLog.d(LOG_TAG, "Deleting program with with Id: " + _program, ENABLE_SHADER_LOG);
            GLES20.glDeleteProgram(_program);
            _program = 0;
        }
    }

    private IntBuffer compileShader(int type, String file){
        IntBuffer shader;

        String source = null;
        if (source == null) {
            OffersLog.e(LOG_TAG, "Failed to load vertex shader");
            return null;
        } else {
            shader = compileShaderWithSource(type, source);
        }

        return shader;
    }

    private IntBuffer compileShaderWithSource(int type, String shaderSource)
    {
        IntBuffer compiledShader;

        // Compiles and checks GL_COMPILE_STATUS; a failed shader object is deleted and null
        // returned, otherwise its id is wrapped in a one-element buffer.
        int shader = GLES20.glCreateShader(type);
        OffersLog.d(LOG_TAG, "Created shader with Id: " + shader, ENABLE_SHADER_LOG);
        GLES20.glShaderSource(shader, shaderSource);

        // Compile shader
        GLES20.glCompileShader(shader);

        // Check for errors
        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status);

        if (status.get(0) == 0)
        {
            GLES20.glDeleteShader(shader);
            compiledShader = null;
        }
        else {
            compiledShader = IntBuffer.allocate(1);
            // put leaves the buffer position at 1, but every reader uses the absolute get(0).
            compiledShader.put(shader);
        }
        return compiledShader;
    }

    private boolean linkProgram(int prog){
        boolean success;

        GLES20.glLinkProgram(prog);

        // Check for linking success
        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, status);

        success = (status.get(0) != 0);

        return success;
    }

    private boolean validateProgram(int prog)
    {
        boolean success;

        // Reports GL_VALIDATE_STATUS for the program against the current GL state as a boolean.
        GLES20.glValidateProgram(prog);

        // Check how validation went
        IntBuffer status = IntBuffer.allocate(1);
        GLES20.glGetProgramiv(prog, GLES20.GL_VALIDATE_STATUS, status);

        success = (status.get(0) != 0);

        return success;
    }
}
