/*
 * Subclass of OfferImageDataClientImpl that sets the inherited context field from the Context
 * given to getInstance_ or rebind. It also moves downloadImageDataForOffer onto
 * BackgroundExecutor. Each getInstance_ call builds a new instance.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferImageDataClientImpl_
    extends OfferImageDataClientImpl
{
    private Context context_;

    private OfferImageDataClientImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Has no effect for any Context, but OfferDownloadControllerImpl_.afterSetContentView_ still
     * calls it.
     */
    public void afterSetContentView_() {
        if (!(context_ instanceof Activity)) {
        }
    }

    /**
     * The cast throws ClassCastException when the stored Context is not an Activity.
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

    public static OfferImageDataClientImpl_ getInstance_(Context context) {
        return new OfferImageDataClientImpl_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void downloadImageDataForOffer(final Offer offer, final OfferImageDataClientResultHandler resultHandler) {
        // Returns at once; if the parent's code throws a RuntimeException, it is only logged, and
        // the caller learns nothing through this path.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferImageDataClientImpl_.super.downloadImageDataForOffer(offer, resultHandler);
                } catch (RuntimeException e) {
                    Log.e("OfferImageDataClientImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
