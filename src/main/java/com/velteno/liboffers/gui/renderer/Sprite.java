/*
 * Declares a drawable image element that can be rebuilt from a bitmap, positioned, rotated,
 * scaled, framed, sized, faded, given a matrix, drawn under a caller-supplied projection matrix
 * and shut down.
 */
package com.velteno.liboffers.gui.renderer;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

/**
* Interface representing a simple sprite
 */
public interface Sprite {

    void recreate();

    void recreate(Bitmap bitmap, boolean isRecreation);

    String getIdentifier();

    void shutdown();

    void setPosition(PointF pos);

    void setRotation(PointF pos);

    void setScale(float x, float y);

    void setFrame(RectF frame);

    void setWidth(int width);

    void setHeight(int height);

    void drawWithProjectionMatrix(float[] matrix);

    void updateAlpha(float alpha);

    void setMatrix(float[] matrix);
}
