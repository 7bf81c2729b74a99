/*
 * Subclass of OfferDownloadControllerImpl that sets up its collaborators and moves three of its
 * methods onto other threads. init_ fills the inherited context, cache, uuidUtils,
 * offerImageDataClient and offerDataController fields from the stored Context, using each type's
 * getInstance_ factory. rebind repeats this setup for a new Context. doDownloadOfferData runs the
 * parent's work on BackgroundExecutor. offerDataDownloaded and offerDataDownloadFailed are posted
 * to handler_, so the parent's handling runs on the thread that created this object. A
 * RuntimeException thrown inside any of these tasks is logged and not passed on.
 */
package com.velteno.liboffers.http;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.OfferSession;
import com.velteno.liboffers.model.OfferData;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class OfferDownloadControllerImpl_
    extends OfferDownloadControllerImpl
{
    /**
     * new Handler() binds to the Looper of the constructing thread, so construction fails on a
     * thread with no Looper.
     */
    private Handler handler_ = new Handler();
    private Context context_;

    private OfferDownloadControllerImpl_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Forwards only when the Context is an Activity; the casts rely on the fields still holding
     * the types init_ assigned.
     */
    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((Cache_) cache).afterSetContentView_();
            ((UuidUtils_) uuidUtils).afterSetContentView_();
            ((OfferImageDataClientImpl_) offerImageDataClient).afterSetContentView_();
            ((OfferDataControllerImpl_) offerDataController).afterSetContentView_();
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
        cache = Cache_.getInstance_(context_);
        uuidUtils = UuidUtils_.getInstance_(context_);
        // OfferImageDataClientImpl_.getInstance_ returns a new object each time, so every init_
        // call replaces the image client.
        offerImageDataClient = OfferImageDataClientImpl_.getInstance_(context_);
        offerDataController = OfferDataControllerImpl_.getInstance_(context_);
    }

    public static OfferDownloadControllerImpl_ getInstance_(Context context) {
        return new OfferDownloadControllerImpl_(context);
    }

    /**
     * Swaps the Context and re-runs init_, so every collaborator field is reassigned from the new
     * Context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void offerDataDownloadFailed(final String reason) {
        // Returns at once; the parent's handling runs later on the handler's thread, so its
        // effects are not visible when this returns.
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloadFailed(reason);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void offerDataDownloaded(final OfferData theOfferData, final boolean updateCache) {
        handler_.post(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.offerDataDownloaded(theOfferData, updateCache);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    @Override
    public void doDownloadOfferData(final String baseUrl, final OfferSession.StoreType storeType) {
        // Returns immediately; a RuntimeException from the parent's download is logged under this
        // class's tag and then dropped.
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    OfferDownloadControllerImpl_.super.doDownloadOfferData(baseUrl, storeType);
                } catch (RuntimeException e) {
                    Log.e("OfferDownloadControllerImpl_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
