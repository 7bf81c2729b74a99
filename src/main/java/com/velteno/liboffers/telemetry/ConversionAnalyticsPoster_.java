/*
 * Wraps the conversion analytics poster as one process-wide instance and moves its logging calls
 * off the caller's thread. getInstance_ builds that instance once from the application context,
 * and the constructor's init_ fills the inherited context and uuidUtils fields before any logging
 * can run. Each overridden log method queues the superclass logic on BackgroundExecutor and
 * returns at once, logging rather than propagating any RuntimeException that logic throws.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.model.Offer;
import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class ConversionAnalyticsPoster_
    extends ConversionAnalyticsPoster
{

    private Context context_;
    private static ConversionAnalyticsPoster_ instance_;

    private ConversionAnalyticsPoster_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
        if (context_ instanceof Activity) {
            ((UuidUtils_) uuidUtils).afterSetContentView_();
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
        // Copies the stored context into the inherited context field, which the base class has no
        // other way to receive here.
        context = context_;
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public static ConversionAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            // Only the first call builds the instance, so the context it passes is the one kept;
            // later calls return that instance and ignore their argument.
            instance_ = new ConversionAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    @Override
    public void logSessionStartEvent() {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // This runs later on the executor's thread, so the original caller has already
                    // returned and never sees a result or exception.
                    ConversionAnalyticsPoster_.super.logSessionStartEvent();
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    @Override
    public void logAppstoreOpenEventForOffer(final Offer offer, final int index) {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // offer and index are final so the runnable can capture them; it uses the
                    // values passed at call time.
                    ConversionAnalyticsPoster_.super.logAppstoreOpenEventForOffer(offer, index);
                } catch (RuntimeException e) {
                    Log.e("ConversionAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
