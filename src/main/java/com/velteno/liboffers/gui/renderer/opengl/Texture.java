/*
 * Wraps one OpenGL ES 2D texture built from an ARGB_8888 bitmap. The constructor copies the pixels
 * into a native-order byte buffer, generates a texture name, sets linear filtering with edge
 * clamping and uploads the data. It then optionally recycles the bitmap and marks the texture
 * ready. use binds it on texture unit 0 and shutdown deletes it, both only while ready. The
 * background path here calls the same synchronous code, so construction needs a current GL
 * context.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velteno.liboffers.utils.OffersLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.HashMap;

public class Texture {
    private static final String LOG_TAG = "OffersTexture";
    /**
     * Shared by all textures and read in the constructor to pick the creation path.
     */
    protected static boolean multiThreadingEnabled = false;
    private static final boolean ENABLE_TEXTURE_LOG = false;

    private int _texture;
    private int _width;
    private int _height;
    private int _format;
    /**
     * Set only after a successful upload and cleared on delete; use and destroyTexture do nothing
     * while it is false.
     */
    private boolean isReady;
    /**
     * Holds the copied pixels after upload; its size is width × height × 4 bytes.
     */
    private ByteBuffer spriteData;

    protected Texture() {
        this.isReady = false;
    }

    public Texture(Bitmap imageData, boolean recycleBitmap) throws IllegalArgumentException {
        if (imageData == null) throw new IllegalArgumentException("Tried to create texture with invalid image data");

        this.isReady = false;

        // Never use multi-threaded texture creation by default in the base class
        // Sub-classes may wish to use it, however (e.g. text textures).
        HashMap<String, Object> data = new HashMap<String, Object>(2);
        // The keys "image" and "recycle" must match the ones createTextureWithDictionary reads.
        data.put("image", imageData);
        data.put("recycle", recycleBitmap);
        this.createTextureWithDictionary( data, Texture.multiThreadingEnabled );
    }

    public void shutdown() {
        this.destroyTexture();
    }

    public void use() {
        if (this.isReady) {
            // The active unit is queried so glActiveTexture is only called when another unit is
            // active; binding then always targets unit 0.
            IntBuffer currentActiveTexture = IntBuffer.allocate(1);
            GLES20.glGetIntegerv ( GLES20.GL_ACTIVE_TEXTURE, currentActiveTexture);
            if (currentActiveTexture.get(0) != GLES20.GL_TEXTURE0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            }

            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this._texture);
        }
    }

    protected void createTextureWithDictionary(HashMap<String, Object> data, boolean inBackground) {
        if (inBackground) {
            this.createTextureInBackgroundWithDictionary(data);
        } else {
            this.createTextureWithDictionary(data);
        }
    }

    protected void createTextureInBackgroundWithDictionary(HashMap<String, Object> data) {
        // Override in subclasses to spawn in a different thread
        this.createTextureWithDictionary(data);
    }

    private void createTextureWithDictionary(HashMap<String, Object> data) {
        OffersLog.d(LOG_TAG, "Creating texture in the background", ENABLE_TEXTURE_LOG);
        Bitmap imageData = (Bitmap)data.get("image");
        // A missing or already recycled bitmap throws IllegalStateException instead of producing
        // an unready texture.
        if (imageData != null && !imageData.isRecycled()) {
            this._texture = this.createTextureWithImage(imageData);

            OffersLog.d(LOG_TAG, "Created texture with Id: " + this._texture, ENABLE_TEXTURE_LOG);

            // The recycle entry is optional; without it the bitmap is kept.
            if (data.containsKey("recycle")) {
                boolean shouldRecycle = ((Boolean)data.get("recycle")).booleanValue();
                if (shouldRecycle) {

                    OffersLog.d(LOG_TAG, "Recycling image data", ENABLE_TEXTURE_LOG);
                    imageData.recycle();
                }
            }

            this.isReady = true;
        } else {
            throw new IllegalStateException("Invalid image data for texture creation");
        }
    }

    private int createTextureWithImage(Bitmap imageData) {
        int texName;
        int imagesize;
        int bytesPerPixel;
        int bitsPerComponent;

        Bitmap.Config bmpConfig = imageData.getConfig();
        // Only ARGB_8888 is accepted because the copy assumes 4 bytes per pixel; a 100×50 bitmap
        // gives 100 × 50 × 4 = 20000 bytes.
        if (bmpConfig != Bitmap.Config.ARGB_8888) throw new IllegalStateException("Invalid bitmap image format (" + bmpConfig.toString() + ") when trying to create texture");

        // For now we need to do a full 32 bit RGBA conversion
        this._format = GLES20.GL_RGBA;
        int pixelFormatType = GLES20.GL_UNSIGNED_BYTE;

        bitsPerComponent = 8;
        bytesPerPixel = 32 / bitsPerComponent;
        this._width = imageData.getWidth();
        this._height= imageData.getHeight();

        imagesize = this._width * this._height * bytesPerPixel;

        this.spriteData = ByteBuffer.allocate ( imagesize ).order( ByteOrder.nativeOrder() );
        // For ARGB_8888, copyPixelsToBuffer writes rows top-first as R,G,B,A bytes, matching
        // GL_RGBA with GL_UNSIGNED_BYTE; the position is reset before upload.
        imageData.copyPixelsToBuffer(this.spriteData);

        this.spriteData.position(0);

        // Generate a texture name to use
        IntBuffer texName_b = IntBuffer.allocate(1);
        GLES20.glGenTextures(1, texName_b);
        texName = texName_b.get(0);

        // Setup so we don't need mip-maps
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texName );
        // Linear minification without mipmaps keeps a single-level texture complete, and together
        // with clamp-to-edge it allows non-power-of-two sizes in ES 2.0.
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

        // Finally, upload the texture
        GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, this._format, this._width, this._height, 0, this._format, pixelFormatType, this.spriteData );

        return texName;
    }

    private void destroyTexture() {
        if (this.isReady) {
            OffersLog.d(LOG_TAG, "Deleting texture with Id: " + this._texture, ENABLE_TEXTURE_LOG);
            IntBuffer texName_b = IntBuffer.allocate(1);
            // put advances the position, so it is rewound before glDeleteTextures reads the name.
            texName_b.put(this._texture).position(0);
            GLES20.glDeleteTextures(1, texName_b);
            this.isReady = false;
        }
    }

}
