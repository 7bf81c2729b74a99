/*
 * Subclass of ConversionControllerImpl tied to an Android Context and created only through
 * getInstance_, which returns a new object on each call; rebind swaps the Context. The init_ and
 * afterSetContentView_ hooks have no effect.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ConversionControllerImpl_
    extends ConversionControllerImpl
{
    private Context context_;

    private ConversionControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * Throws ClassCastException unless the bound Context is an Activity.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity = ((Activity) context_);
        }
    }

    public static ConversionControllerImpl_ getInstance_(Context context) {
        return new ConversionControllerImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
