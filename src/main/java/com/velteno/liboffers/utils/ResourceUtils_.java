/*
 * Subclass of ResourceUtils that keeps the context it was created or rebound with and copies it
 * into the inherited context field. readRawResourceAsString then uses that field. Each
 * getInstance_ call returns a new instance.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final
class ResourceUtils_
    extends ResourceUtils
{

    private Context context_;

    private ResourceUtils_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        // This cast fails with ClassCastException unless the context is an Activity.
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // readRawResourceAsString reads the context field, so this copy must happen before any
        // call to it. rebind repeats the copy, so later reads use the new context.
        context = context_;
    }

    public static ResourceUtils_ getInstance_(Context context) {
        return new ResourceUtils_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
