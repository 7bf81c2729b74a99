/*
 * Builds a sprite whose texture is a rendered text string. The constructor validates its
 * arguments, records the identifier, resets the alpha multiplier to 1.0 and sets up the vertex
 * buffer, index buffer and shader. It then attaches a text texture taken from the shared
 * TextureManager cache under that identifier, creating and caching the texture when none exists
 * yet.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

public class SpriteTextOpenGLImpl extends SpriteOpenGLImpl {
    public SpriteTextOpenGLImpl(Context context,
                                String identifier,
                                String string,
                                Point containerSize,
                                Paint.Align alignment,
                                Typeface typeFace,
                                float fontSize,
                                int color,
                                int backgroundColour) throws IllegalArgumentException {
        super(context);

        if (identifier == null || identifier.isEmpty()) throw new IllegalArgumentException("Invalid identifier specified for Sprite");
        if (string == null || string.isEmpty()) throw new IllegalArgumentException("Invalid text specified for Sprite");
        if (fontSize <= 0.0f) throw new IllegalArgumentException("Invalid font size specified for Sprite");
        // The check fails only when both dimensions are non-positive, so a size such as (0, 50) is
        // accepted; a null containerSize throws NullPointerException here.
        if (containerSize.x <= 0 && containerSize.y <= 0) throw new IllegalArgumentException("Invalid text dimensions specified for Sprite");

        this.identifier = identifier;
        this.alphaMultiplier = 1.0f;

        this.setupVertexBuffer();
        this.setupIndexBuffer();
        this.setupShaderWithId(identifier);
        this.setupTextureText(identifier, string, containerSize, alignment, typeFace, fontSize, color, backgroundColour);
    }

    private void setupTextureText(String identifier,
                                  String string,
                                  Point containerSize,
                                  Paint.Align alignment,
                                  Typeface typeFace,
                                  float fontSize,
                                  int color,
                                  int backgroundColor) {
        Texture spriteTexture;
        // The lookup is keyed only by identifier, so a later sprite with the same identifier
        // reuses the cached texture and ignores its own string, font, colours and size.
        spriteTexture = TextureManager.getInstance().textureForKey(identifier);
        if (spriteTexture == null) {
            spriteTexture = new TextureTextOpenGLImpl(identifier, string, containerSize, alignment, typeFace, fontSize, color, backgroundColor);
            // Registering the texture lets later sprites with this identifier find it through the
            // lookup above.
            TextureManager.getInstance().addTextureForKey(spriteTexture, identifier);
        }
        this.texture = spriteTexture;
    }
}
