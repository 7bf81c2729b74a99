/*
 * Subclass of OfferDataControllerImpl tied to an Android Context and created only through
 * getInstance_, which returns a new object on each call; rebind swaps the Context. The init_ and
 * afterSetContentView_ hooks have no effect.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferDataControllerImpl_
    extends OfferDataControllerImpl
{
    private Context context_;

    private OfferDataControllerImpl_(Context context) {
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

    public static OfferDataControllerImpl_ getInstance_(Context context) {
        return new OfferDataControllerImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
