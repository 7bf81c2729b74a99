/*
 * Wraps the advertising-id analytics poster as one process-wide instance whose advertising-id
 * availability logging runs off the caller's thread. getInstance_ creates it once from the
 * application context, and init_ supplies the shared uuidUtils helper. The overridden log method
 * queues the superclass work on BackgroundExecutor and writes any RuntimeException it throws to
 * the log.
 */
package com.velteno.liboffers.telemetry;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.velteno.liboffers.utils.UuidUtils_;
import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class GoogleAnalyticsPoster_
    extends GoogleAnalyticsPoster
{

    private Context context_;
    private static GoogleAnalyticsPoster_ instance_;

    private GoogleAnalyticsPoster_(Context context) {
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
        // Only uuidUtils is assigned here; no inherited context field is set by this class.
        uuidUtils = UuidUtils_.getInstance_(context_);
    }

    public static GoogleAnalyticsPoster_ getInstance_(Context context) {
        if (instance_ == null) {
            // The application context lives as long as the process, so the singleton keeps no
            // reference to the Activity that asked for it.
            instance_ = new GoogleAnalyticsPoster_(context.getApplicationContext());
        }
        return instance_;
    }

    public void rebind(Context context) {
    }

    @Override
    public void logAdvertisingIdAvailabilityEvent() {
        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    // Exceptions stay on the executor thread: a RuntimeException is logged under
                    // this class's tag and dropped.
                    GoogleAnalyticsPoster_.super.logAdvertisingIdAvailabilityEvent();
                } catch (RuntimeException e) {
                    Log.e("GoogleAnalyticsPoster_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

}
