/*
 * Subclass of OfferActivationHandlerImpl, created through getInstance_, that stores an Android
 * Context and copies it into the inherited context field on construction and on each rebind, so
 * the parent works with the latest context.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class OfferActivationHandlerImpl_
    extends OfferActivationHandlerImpl
{

    private Context context_;

    private OfferActivationHandlerImpl_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    /**
     * The cast is unchecked, so the stored context must be an Activity or a ClassCastException is
     * thrown.
     */
    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = ((Activity) this.context_);
        }
        context = context_;
    }

    public static OfferActivationHandlerImpl_ getInstance_(Context context) {
        return new OfferActivationHandlerImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
