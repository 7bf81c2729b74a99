/*
 * Subclass of PackageUtils that stores a context. Each getInstance_ call builds a new instance,
 * and rebind replaces the stored context. init_ and afterSetContentView_ only test whether the
 * context is an Activity and change nothing.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final
class PackageUtils_
    extends PackageUtils
{

    private Context context_;

    private PackageUtils_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        // The context must be an Activity, or this cast throws ClassCastException.
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static PackageUtils_ getInstance_(Context context) {
        return new PackageUtils_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
