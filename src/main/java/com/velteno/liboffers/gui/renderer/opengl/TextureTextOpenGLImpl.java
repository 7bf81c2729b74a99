/*
 * Draws one string onto a fixed-size ARGB bitmap and passes that bitmap to the inherited texture
 * creation method. The constructor checks the identifier, text, font size and dimensions first,
 * and throws IllegalArgumentException before any drawing happens. After those checks, any failure
 * while painting or creating the texture is caught and only logged, so the object can still exist
 * without a texture.
 */
package com.velteno.liboffers.gui.renderer.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

import com.velteno.liboffers.utils.OffersLog;

import java.util.HashMap;

/** Class which produces text that can be displayed OpenGL */
public class TextureTextOpenGLImpl extends Texture
{
    //-------------------------------------------------------------------------------------------
    // Private static constants

    // Logging tag
    private static final String LOG_TAG = "OffersTextureText";


    //-------------------------------------------------------------------------------------------
    // Public constructor and destructor

    /// Constructor
    public TextureTextOpenGLImpl (String identifier, String string, Point dimensions, Paint.Align alignment, Typeface typeface, float fontSize, int textColour, int backgroundColour) throws IllegalArgumentException
    {
        // Initial setup
        super ();

        // Validate specified info
        if (identifier == null || identifier.isEmpty() == true)
        {
            throw new IllegalArgumentException ("Invalid identifier specified for TextureText");
        }
        if (string == null || string.isEmpty() == true)
        {
            throw new IllegalArgumentException ("Invalid text specified for TextureText");
        }
        if (fontSize <= 0)
        {
            throw new IllegalArgumentException ("Invalid font size specified for TextureText");
        }
        // dimensions is read here, outside the try block, so a null Point reaches the caller as a
        // NullPointerException.
        if (dimensions.x <= 0 || dimensions.y <= 0)
        {
            throw new IllegalArgumentException ("Invalid text dimensions specified for TextureText");
        }

        // From here on, anything thrown, including the IllegalStateExceptions below, is caught and
        // logged instead of reaching the caller.
        try
        {
            // Create paint and font info
            Paint paint = new Paint ();
            paint.setTextSize (fontSize);
            paint.setColor (textColour);
            paint.setAntiAlias (true);
            paint.setTextAlign (alignment);
            paint.setTypeface (typeface);

            // Calculate rounded ascent and the resulting text height offset for this text
            float ascent = (int)(paint.ascent() + 0.5f);
            // Ascent is negative and descent positive, so textHeight is usually negative; for
            // example, ascent -11.6 rounds to -11, and with descent 3 the result is (int)(3 - 11 +
            // 0.5) = -7.
            int textHeight = (int)(paint.descent() + ascent + 0.5f);

            // Create bitmap for text
            int cache_width = dimensions.x;
            int cache_height = dimensions.y;
            if (cache_width > 0 && cache_height > 0)
            {
                Bitmap image = Bitmap.createBitmap (cache_width, cache_height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas (image);
                canvas.drawColor (backgroundColour);
                // This is the anchor for the paint's text alignment; the integer division drops
                // the half pixel, so a width of 101 gives 50.
                float x = (cache_width / 2);
                // This is the baseline; for example, textHeight -7 and height 40 give 7 + (33 / 2)
                // = 7 + 16 = 23, because the integer division happens before conversion to float.
                float y = Math.abs (textHeight) + ((cache_height + textHeight) / 2);
                canvas.drawText (string, x, y, paint);
                if (image != null)
                {
                    HashMap<String, Object> createData = new HashMap<String, Object> (2);
                    createData.put ("image", image);
                    createData.put ("recycle", true);
                    // The bitmap goes in under "image" with the "recycle" flag, and
                    // multiThreadingEnabled is a field inherited from Texture.
                    createTextureWithDictionary (createData, multiThreadingEnabled);
                }
                else
                {
                    throw new IllegalStateException ("Failed to generate sprite text image");
                }
            }
            else
            {
                throw new IllegalStateException ("SpriteText dimensions are invalid");
            }
        }
        catch (Throwable ex)
        {
            OffersLog.e (LOG_TAG, "Error creating text for Sprite");
        }
    }
}
