/*
 * Draws one textured quad with OpenGL ES 2.0. Each constructor copies a fixed four-corner vertex
 * table and a four-entry index list into native-order direct buffers. createOpenGLAssets then
 * uploads them into GL buffer objects and takes a shader program cached in ShaderProgramManager
 * under the sprite identifier, building one if absent. It does the same for a Texture cached in
 * TextureManager under that identifier. drawWithProjectionMatrix binds those buffers, multiplies
 * the projection by the stored matrix, sets the alpha multiplier and issues one triangle-strip
 * draw. shutdown deletes only the two buffer objects and leaves the shared shader and texture in
 * their managers.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.velteno.liboffers.gui.renderer.Sprite;
import com.velteno.liboffers.gui.theme.ThemeManager;
import com.velteno.liboffers.utils.OffersLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class SpriteOpenGLImpl implements Sprite {
    private final static String LOG_TAG = "OffersSprite";
    private final static boolean ENABLE_SPRITE_LOG = false;
    private final static boolean USE_NEW_DRAW_CODE = false;

    /**
     * Position is transformed by the Projection uniform alone, and drawWithProjectionMatrix fills
     * that uniform with projection times this.matrix, so the sprite's own matrix reaches the
     * shader through that product.
     */
    private final static String simpleVertexShader =
            "attribute vec4 Position;" +
            "attribute vec4 SourceColor;" +
            "varying vec4 DestinationColor;" +
            "uniform mat4 Projection;" +
            "uniform mat4 Modelview;" +
            "uniform float alphaMultiplier;" +
            "attribute vec2 TexCoordIn;" +
            "varying vec2 TexCoordOut;" +
            "void main(void) {" +
            "   DestinationColor = SourceColor * alphaMultiplier;" +
            "   gl_Position = Projection * Position;"+
            "   TexCoordOut = TexCoordIn;"+
            "}";
    /**
     * The texel is scaled by the interpolated colour; with the all-ones colours in Vertices, the
     * result is the texel with every channel multiplied by alphaMultiplier.
     */
    private final static String simpleFragmentShader =
            "varying lowp vec4 DestinationColor; " +
            "varying lowp vec2 TexCoordOut;"+
            "uniform sampler2D Texture;"+
            "void main(void) {" +
            "   gl_FragColor = DestinationColor * texture2D(Texture, TexCoordOut);"+
            "}";

    // Bytes per float, short, int
    private final static int FLOAT_SIZE_BYTES  = 4;
    private static final int SHORT_SIZE_BYTES = 2;
    private static final int INT_SIZE_BYTES = 4;

    // Sprite vertex attributes
    private final static int VERTEX_SIZE_BYTES = 9 * FLOAT_SIZE_BYTES; // 9 float components per vertex
    private final static int VERTEX_COMPONENT_COUNT = 9;

    /**
     * These offsets count floats, not bytes: position starts at float 0, colour at 3 and UV at 7,
     * which drawWithProjectionMatrix turns into byte offsets 0, 12 and 28.
     */
    private final static int VERTEX_COORD_OFFSET = 0;
    private final static int VERTEX_COORD_COMPONENT_COUNT = 3;

    private final static int VERTEX_COLOUR_OFFSET = 3;
    private final static int VERTEX_COLOUR_COMPONENT_COUNT = 4;

    private final static int VERTEX_UVCOORD_OFFSET = 7;
    private final static int VERTEX_UVCOORD_COMPONENT_COUNT = 2;

    /**
     * Four vertices form the square, and four indices drawn as a triangle strip give its two
     * triangles.
     */
    private final static int VERTEX_COUNT	= 4;
    private final static int INDEX_COUNT    = 4;

    protected Texture texture;
    protected String identifier;

    protected float alphaMultiplier;
    private ShaderProgram shaderProgram;

    /**
     * Model transform, set to identity by every constructor and overwritten by setMatrix; it is
     * right-multiplied onto the projection on each draw.
     */
    private float[] matrix = new float[16];
    private Context context;

    private FloatBuffer vertices;
    private ShortBuffer indices;

    private static int TEX_COORD_MAX = 4;
    /**
     * Corners sit at x, y = ±1 with z = 0, in opaque white. V runs opposite to Y, so the top edge
     * (y = 1) samples v = 0, the first bitmap row that Texture uploads.
     */
    private final static float[] Vertices = {
            // X, Y, Z, R, G, B, A, U, V
            1, -1, 0, 1, 1, 1, 1, 1, 1,
            1, 1, 0, 1, 1, 1, 1, 1, 0,
            -1, 1, 0, 1, 1, 1, 1, 0, 0,
            -1, -1, 0, 1, 1, 1, 1, 0, 1
    };

    /**
     * Vertex 0 is bottom-right, 1 top-right, 2 top-left and 3 bottom-left. The strip 1,0,2,3 makes
     * triangles (1,0,2) and (0,2,3), which meet along the bottom-right to top-left diagonal.
     */
    private final static short[] Indices = {
            1, 0, 2, 3
    };

    /**
     * One-element holders for the GL buffer names; each createOpenGLAssets replaces them, and
     * deleteBuffers sets them to null.
     */
    private IntBuffer _vertexBuffer;
    private IntBuffer _indexBuffer;

    /**
     * Set only by the file-name constructor, so that recreate() can reload the texture from the
     * theme asset when no bitmap is given.
     */
    private String sourceImageFileName;

    /**
     * Prepares only the client-side vertex and index data; no GL buffers, shader or texture are
     * created here.
     */
    public SpriteOpenGLImpl(Context context) throws IllegalArgumentException {
        if (context == null) throw new IllegalArgumentException("Invalid context specified for Sprite");

        this.context = context;

        Matrix.setIdentityM(this.matrix, 0);

        this.vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // put leaves the position at the end, so it is rewound to 0 for glBufferData to read from
        // the first float.
        this.vertices.put(Vertices).position(0);

        this.indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        this.indices.put(Indices).position(0);
    }

    /**
     * Creates every GL asset immediately, so it needs a current GL context. recycleBitmap only
     * reaches Texture when no texture is cached under identifier; on a cache hit the bitmap is
     * neither uploaded nor recycled.
     */
    public SpriteOpenGLImpl(Context context, String identifier, Bitmap imageData, boolean recycleBitmap) throws IllegalArgumentException {
        if (context == null) throw new IllegalArgumentException("Invalid context specified for Sprite");
        if (identifier == null || identifier.length() == 0) throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        if (imageData == null) throw new IllegalArgumentException("Trying to create sprite with invalid image data");

        this.context = context;
        this.identifier = identifier;
        this.alphaMultiplier = 1.0f;

        Matrix.setIdentityM(this.matrix, 0);

        this.vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.vertices.put(Vertices).position(0);

        this.indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        this.indices.put(Indices).position(0);

        this.createOpenGLAssets(imageData, recycleBitmap);
    }

    /**
     * Like the bitmap constructor, but the texture comes from the active theme's "images" assets,
     * and the file name is kept for later recreation.
     */
    public SpriteOpenGLImpl(Context context, String identifier, String imageFile) throws IllegalArgumentException {
        if (context == null) throw new IllegalArgumentException("Invalid context specified for Sprite");
        if (identifier == null || identifier.length() == 0) throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        if (imageFile == null || imageFile.length() == 0) throw new IllegalArgumentException("Invalid image file specified for Sprite");

        this.context = context;
        this.identifier = identifier;
        this.alphaMultiplier = 1.0f;

        Matrix.setIdentityM(this.matrix, 0);

        this.vertices = ByteBuffer.allocateDirect(Vertices.length * FLOAT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.vertices.put(Vertices).position(0);

        this.indices = ByteBuffer.allocateDirect(Indices.length * SHORT_SIZE_BYTES)
                .order(ByteOrder.nativeOrder())
                .asShortBuffer();
        this.indices.put(Indices).position(0);

        this.sourceImageFileName = imageFile;
        this.createOpenGLAssets(null, false);
    }

    // ==== Sprite interface
    @Override
    public void recreate() {
        // Passes no bitmap, so the texture comes from the TextureManager cache or from
        // sourceImageFileName. A sprite with neither only logs a warning and keeps its current
        // texture reference.
        createOpenGLAssets(null, false);
    }

    @Override
    public void recreate(Bitmap imageData, boolean recycleBitmap) {
        createOpenGLAssets(imageData, recycleBitmap);
    }

    /**
     * Each call generates new vertex and index buffer names and overwrites the stored ones. A
     * supplied bitmap takes precedence over the stored file name, but both texture paths consult
     * the TextureManager cache first.
     */
    private void createOpenGLAssets(Bitmap imageData, boolean recycleBitmap) {
        this.setupVertexBuffer();
        this.setupIndexBuffer();
        this.setupShaderWithId(this.identifier);

        if (imageData != null) {
            this.setupTextureWithId(this.identifier, imageData, recycleBitmap);
        } else if (this.sourceImageFileName != null) {
            this.setupTextureWithId(this.identifier, this.sourceImageFileName);
        } else {
            OffersLog.w(LOG_TAG, "No assets with which to recreate sprite");
        }
    }

    @Override
    public String getIdentifier() {
        return this.identifier;
    }

    @Override
    public void shutdown() {
        this.deleteBuffers();
    }

    @Override
    public void setPosition(PointF position) {
        return;
    }

    @Override
    public void setFrame(RectF frame) {
        return;
    }

    @Override
    public void setMatrix(float[] matrix) {
        // Copies exactly 16 entries in android.opengl.Matrix column-major order; the caller's
        // array itself is not kept, and a shorter array throws ArrayIndexOutOfBoundsException.
        for (int idx = 0; idx < 16; idx++) {
            this.matrix[idx] = matrix[idx];
        }
    }

    @Override
    public void updateAlpha(float alpha) {
        // Sent as a uniform on each draw; it scales all four colour channels, so 0.5 halves both
        // RGB and alpha.
        this.alphaMultiplier = alpha;
    }

    @Override
    public void setScale(float widthScale, float heightScale) {
        return;
    }

    @Override
    public void setWidth(int width) {
        return;
    }

    @Override
    public void setHeight(int height) {
        return;
    }

    @Override
    public void setRotation(PointF degrees) {
        return;
    }

    @Override
    public void drawWithProjectionMatrix(float[] projectionMatrix) {
        OpenGLExtensions.pushGroupMarker("Offers Render - Sprite");

        // With buffers bound, the last argument of glVertexAttribPointer and glDrawElements is a
        // byte offset into them rather than a client pointer, so both bindings must come first.
        GLES20.glBindBuffer ( GLES20.GL_ARRAY_BUFFER, this._vertexBuffer.get(0));
        GLES20.glBindBuffer ( GLES20.GL_ELEMENT_ARRAY_BUFFER, this._indexBuffer.get(0) );

        // The program is made current before its uniforms are set below.
        shaderProgram.use();
        
        float[] MVPMatrix = new float[16];
        // Computes projection × model. With an identity projection and a model that scales by 100
        // and translates by (200, 300), the corner (1, 1) lands at (300, 400).
        Matrix.multiplyMM(MVPMatrix, 0, projectionMatrix, 0, this.matrix, 0);
        shaderProgram.setUniformForModelViewProjectionMatrix(MVPMatrix);
        shaderProgram.setUniformForAlphaMultiplier(this.alphaMultiplier);

        // offset walks the interleaved vertex: 0 for position, then 3 × 4 = 12 for colour, then 12
        // + 4 × 4 = 28 for UV, all with the same 36-byte stride.
        int offset = 0;
        // Attribute indices are the ATTRIBUTES ordinals, which setupShaderWithId registers under
        // the shader's input names.
        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), VERTEX_COORD_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_SIZE_BYTES, offset);
        GLES20.glEnableVertexAttribArray ( ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal() );
        offset += VERTEX_COORD_COMPONENT_COUNT * FLOAT_SIZE_BYTES;

        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), VERTEX_COLOUR_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_SIZE_BYTES, offset);        
        GLES20.glEnableVertexAttribArray ( ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal() );
        offset += VERTEX_COLOUR_COMPONENT_COUNT  * FLOAT_SIZE_BYTES;

        GLES20.glVertexAttribPointer(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), VERTEX_UVCOORD_COMPONENT_COUNT, GLES20.GL_FLOAT, false, VERTEX_SIZE_BYTES, offset);        
        GLES20.glEnableVertexAttribArray ( ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal() );

        if (this.texture != null) {
            this.texture.use();
        } else {
            // Should assign a generic sprite texture here instead of bind a #0 texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
                        
        // Reads 4 unsigned-short indices from byte 0 of the bound index buffer and draws them as
        // one strip, producing the quad's two triangles.
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, INDEX_COUNT, GLES20.GL_UNSIGNED_SHORT, 0 );

        OpenGLExtensions.popGroupMarker();
    }

    // Implementation
    protected void setupVertexBuffer() {
        OffersLog.d(LOG_TAG, "Generating vertex buffer", ENABLE_SPRITE_LOG);
        // A heap IntBuffer that only carries the single name out of glGenBuffers.
        this._vertexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _vertexBuffer);
        GLES20.glBindBuffer ( GLES20.GL_ARRAY_BUFFER, this._vertexBuffer.get(0) );
        // 36 floats × 4 = 144 bytes, read from position 0 of the client buffer; the buffer stays
        // bound to GL_ARRAY_BUFFER afterwards.
        GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, Vertices.length*FLOAT_SIZE_BYTES, this.vertices, GLES20.GL_STATIC_DRAW );

        OffersLog.d(LOG_TAG, "Generated vertex buffer with Id: " + this._vertexBuffer.get(0), ENABLE_SPRITE_LOG);
    }

    protected void setupIndexBuffer() {
        OffersLog.d(LOG_TAG, "Generating index buffer", ENABLE_SPRITE_LOG);
        this._indexBuffer = IntBuffer.allocate(1);
        GLES20.glGenBuffers(1, _indexBuffer);
        GLES20.glBindBuffer ( GLES20.GL_ELEMENT_ARRAY_BUFFER, this._indexBuffer.get(0) );
        // 4 shorts × 2 = 8 bytes, bound as GL_ELEMENT_ARRAY_BUFFER, which is the binding
        // glDrawElements reads from.
        GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER, Indices.length*SHORT_SIZE_BYTES, this.indices, GLES20.GL_STATIC_DRAW );

        OffersLog.d(LOG_TAG, "Generated index buffer with Id: " + this._indexBuffer.get(0), ENABLE_SPRITE_LOG);
    }

    protected void setupShaderWithId(String identifier) {
        // Programs are shared per identifier: the first sprite with a given identifier compiles,
        // links and registers one, and later sprites reuse it unchanged.
        ShaderProgram shaderProg = ShaderProgramManager.getInstance().programForKey(identifier);
        if (shaderProg == null) {
            shaderProg = new ShaderProgram(simpleVertexShader, simpleFragmentShader);
            shaderProg.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_POSITION.ordinal(), "Position");
            shaderProg.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_COLOR.ordinal(), "SourceColor");
            shaderProg.addAttributeAtIndex(ShaderProgram.ATTRIBUTES.ATTRIB_TEXCOORD.ordinal(), "TexCoordIn");
            shaderProg.link();

            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEWPROJECTION_MATRIX.ordinal(), "Projection");
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_MODELVIEW_MATRIX.ordinal(), "Modelview");
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_TEXTURE.ordinal(), "Texture");
            shaderProg.addUniformAtIndex(ShaderProgram.UNIFORMS.UNIFORM_ALPHA_MULT.ordinal(), "alphaMultiplier");

            ShaderProgramManager.getInstance().addProgramForKey(shaderProg, identifier);
        }

        this.shaderProgram = shaderProg;
    }

    /**
     * Each holder is set to null after deletion, so a second call does nothing; the shader and
     * texture stay with their managers.
     */
    protected void deleteBuffers() {
        OffersLog.d(LOG_TAG, "Deleting vertex and index buffers", ENABLE_SPRITE_LOG);
        if (this._vertexBuffer != null) {
            OffersLog.d(LOG_TAG, "Deleting vertex buffer with Id: " + this._vertexBuffer.get(0), ENABLE_SPRITE_LOG);
            GLES20.glDeleteBuffers(1, this._vertexBuffer);
            this._vertexBuffer = null;
        }

        if (this._indexBuffer != null) {
            OffersLog.d(LOG_TAG, "Deleting index buffer with Id: " + this._indexBuffer.get(0), ENABLE_SPRITE_LOG);
            GLES20.glDeleteBuffers(1, this._indexBuffer);
            this._indexBuffer = null;
        }
    }

    /**
     * A texture cached under identifier skips loading entirely. Otherwise the stream is closed in
     * the inner finally even if decoding throws.
     */
    protected void setupTextureWithId(String identifier, String imageFile) {
        Texture spriteTexture = TextureManager.getInstance().textureForKey(identifier);
        if (spriteTexture == null) {
            InputStream stream = null;
            Bitmap bitmap = null;

            try {
                stream = ThemeManager.getInstance().activeTheme().openAsset(imageFile, this.context, "images");
                try {
                    bitmap = BitmapFactory.decodeStream(stream);
                } finally {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            } catch (IOException err) {
                // An IOException or NullPointerException only logs here, leaving bitmap null; then
                // no texture is cached and this.texture becomes null, so draw binds texture 0.
                OffersLog.e(LOG_TAG, "Failed to create sprite " + imageFile);
                OffersLog.e(LOG_TAG, "Error: " + err.getLocalizedMessage());
            } catch (NullPointerException err) {
                OffersLog.e(LOG_TAG, "Failed to create sprite " + imageFile);
                OffersLog.e(LOG_TAG, "Error: " + err.getLocalizedMessage());
            }

            if (bitmap != null) {
                // Recycle is true because this local bitmap is referenced nowhere else once
                // uploaded.
                spriteTexture = new Texture(bitmap, true);
                TextureManager.getInstance().addTextureForKey(spriteTexture, identifier);
            }
        }
        this.texture = spriteTexture;
    }

    protected void setupTextureWithId(String identifier, Bitmap imageData, boolean recycleBitmap) {
        // The cache check makes the first sprite's texture for an identifier win; later bitmaps
        // under the same identifier are ignored.
        Texture spriteTexture = TextureManager.getInstance().textureForKey(identifier);
        if (spriteTexture == null) {
            spriteTexture = new Texture(imageData, recycleBitmap);
            TextureManager.getInstance().addTextureForKey(spriteTexture, identifier);
        }
        this.texture = spriteTexture;
    }

}
