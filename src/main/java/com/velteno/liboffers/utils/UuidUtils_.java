/*
 * Singleton subclass of UuidUtils. The first getInstance_ call creates the only instance and
 * stores the application context in it, and later calls return that instance whatever context they
 * pass. Because rebind does nothing, the stored context never changes.
 */
package com.velteno.liboffers.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class UuidUtils_
        extends UuidUtils {

    private static UuidUtils_ instance_;

    private Context context_;

    private UuidUtils_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return;
        }
    }

    public View findViewById(int id) {
        // The cast throws ClassCastException here, since the stored context is the application
        // context and not an Activity.
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
        // Gives the inherited lookup methods the context they pass to AdvertisingIdClient.
        context = context_;
    }

    public static UuidUtils_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context is kept instead of the caller's context, so the long-lived
            // instance does not hold on to an Activity.
            instance_ = new UuidUtils_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

}
