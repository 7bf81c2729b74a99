/*
 * Keeps one process-wide session that extends OfferPrivateSession and fills in its analytics,
 * download, cache and activation-handler collaborators from their own shared instances when it is
 * built. It also moves the two dialog calls onto other threads. doDisplayActivationDialog is
 * queued on the Handler's looper, and displayActivationDialog runs on BackgroundExecutor. Any
 * RuntimeException thrown in either queued task is logged and goes no further.
 */
package com.velteno.liboffers.session;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.http.Cache_;
import com.velteno.liboffers.http.OfferDownloadControllerImpl_;
import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.telemetry.AnalyticsPostController_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

import java.util.HashMap;

public final class OfferPrivateSession_
    extends OfferPrivateSession
{

    private Context context_;
    /**
     * Lazily created by getInstance_ and then returned on every later call.
     */
    private static OfferPrivateSession_ instance_;

    private OfferPrivateSession_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    /**
     * Forwards the hook to each of the four collaborators, but only when the stored context is an
     * Activity.
     */
    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((AnalyticsPostController_) analyticsPostController).afterSetContentView_();
            ((OfferDownloadControllerImpl_) offerDownloadController).afterSetContentView_();
            ((Cache_) cache).afterSetContentView_();
            ((OfferActivationHandlerImpl_) offerActivationHandler).afterSetContentView_();
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity context_ = ((Activity) this.context_);
        }
        // The inherited collaborator fields are set here, so they are non-null before getInstance_
        // returns the new session.
        analyticsPostController = AnalyticsPostController_.getInstance_(context_);
        offerDownloadController = OfferDownloadControllerImpl_.getInstance_(context_);
        cache = Cache_.getInstance_(context_);
        offerActivationHandler = OfferActivationHandlerImpl_.getInstance_(context_);
    }

    public static OfferPrivateSession_ getInstance_(Context context) {
        // The check is unsynchronized, and once the instance exists any later context argument is
        // ignored.
        if (instance_ == null) {
            // The application context is kept instead of the caller's, so the singleton does not
            // hold on to an Activity.
            instance_ = new OfferPrivateSession_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {}

    /**
     * A no-argument Handler binds to the looper of the thread that first builds the session, so
     * that thread must have a looper.
     */
    private Handler handler_ = new Handler();

    @Override
    public void doDisplayActivationDialog(final Activity activityForDialog, final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String, Object> data) {
        handler_.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // The call to super runs the real dialog logic on the handler thread, and this
                    // override only does the re-posting.
                    OfferPrivateSession_.super.doDisplayActivationDialog(activityForDialog, dialogType, offer, data);
                } catch (RuntimeException _t) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", _t);
                }
            }
        }
        );
    }


    @Override
    public void displayActivationDialog(final OfferActivationHandler.DialogType dialogType, final Offer offer, final HashMap<String, Object> data) {
        // Returns at once, and the superclass work runs later on a background thread with no
        // result passed back to the caller.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OfferPrivateSession_.super.displayActivationDialog(dialogType, offer, data);
                } catch (RuntimeException _t) {
                    Log.e("OfferPrivateSession_", "A runtime exception was thrown while executing code in a runnable", _t);
                }
            }
        });
    }

}
